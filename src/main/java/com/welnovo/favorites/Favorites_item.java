/*
 * Plain record of one saved favorite route: pickup and destination address parts, group and server
 * details as strings, and pickup coordinates that default to 0.0.
 */
package com.welnovo.favorites;

public class Favorites_item {
	public String passenger_count;
	public String destination_required;
	public String id;
	public String from_address;
	public String from_house_no;
	public String from_city;
	public String to_address;
	public String to_house_no;
	public String to_city;
	public String details;
	public String group_name;
	public double from_lat = 0.0;
	public double from_lng = 0.0;
	public String group_id;
	public String server_ip;
	public String server_port;
	public String fix_dispatch_queue;
}
