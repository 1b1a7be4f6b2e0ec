/*
 * Loads an image into an ImageView with a file cache on external storage. doInBackground creates
 * the cache folder, reads the bitmap from the cached file when one exists, otherwise downloads it,
 * decodes it and saves it as PNG. onPostExecute then sets the result on the view on the UI thread.
 * The cache file name is the last path segment of the URL.
 */
package com.welnovo.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }
    

    /**
     * Only urls[0] is used. Because the cache key is only the file name, two URLs ending in the
     * same name share one cached file.
     */
    protected Bitmap doInBackground(String... urls) {
    	folderExists();
		Bitmap bitmap = null;
    	// checking if file exists
    	if(!fileExists(buildFilePath(urls[0])))
    	{

			String urldisplay = urls[0];
			Log.i("ImageCacheer", "i2: " + "Downloading image !");
			try {
				InputStream in = new URL(urldisplay).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				// save image to cache, unless it could not be decoded
				if (bitmap != null)
					saveFile(urls[0], bitmap);
			} catch (Exception e) {
				// Any download or decode failure is logged and null is returned.
				Log.e("ImageCacheer", "e3: " + e.toString());
			}
    	}
    	else
    	{
    		// An unreadable cached file decodes to null, which clears the image.
    		bitmap = BitmapFactory.decodeFile(buildFilePath(urls[0]));
    	}

		return bitmap;
    }
    
    
    /**
     * Writes the bitmap as PNG to the path derived from the URL. The quality value 100 has no
     * effect for PNG, which is lossless. Errors are only logged.
     */
    private void saveFile(String filename, Bitmap bmp)
    {
    	FileOutputStream out = null;
    	try {
    		out = new FileOutputStream(buildFilePath(filename));
    		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e("ImageCacheer", "e2: " + e.toString());    		
    	} finally {
    		try{
    			if (out != null) {
    				out.close();
    				}
    			} catch(IOException e) {
    				Log.e("ImageCacheer", "e1: " + e.toString());
    			}
    	}
    }
    
    public void folderExists()
    {
		// The cache folder sits at the root of external storage; mkdir creates only this one
		// level.
		File f = new File(Environment.getExternalStorageDirectory() + "/cache/");
		if (!f.isDirectory()) {
			f.mkdir();
		}
    }
    
    /**
     * Maps a URL to its cache path by keeping the text after the last slash, e.g. "a/b/c.png"
     * becomes "<external storage>/cache/c.png". split returns an empty array only for input made
     * of slashes alone, such as "/", and then the whole input is appended.
     */
    public static String buildFilePath(String filename)
    {
    	String[] fil = filename.split("/");
    	
    	if(fil.length != 0)
    		return Environment.getExternalStorageDirectory() + "/cache/" + fil[fil.length - 1];
    	else
    		return Environment.getExternalStorageDirectory() + "/cache/" + filename;
    }
    
    private boolean fileExists(String filename)
    {
    	File file = new File(filename);
    	Log.i("ImageCacheer", "i1: " + file.exists());
    	Log.i("ImageCacheer", "i1: " + file.getPath());
    	return file.exists();
    }

    /**
     * A null result clears the view.
     */
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }
}
