/*
 * Plain record of one service shown in the services list, with every field kept as a string.
 */
package com.welnovo.my_services;

public class MyService_item {
	public String currency;
	public String from_address;
	public String from_city;
	public String from_house_no;
	public String to_address;
	public String to_city;
	public String to_house_no;
	public String group_name;
	public String time_entered;
	public String price;
}
