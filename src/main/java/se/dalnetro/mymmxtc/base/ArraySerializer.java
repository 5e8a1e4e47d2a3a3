/*
 * Saves a list to a private app file and reads it back, turning each item into bytes and back
 * through toBytes and fromBytes from Serializer. The file holds a 4-byte item count, then a 4-byte
 * length and the bytes for each item, then a marker. load reads the count and each length in that
 * same order through getBufferElementSize. Errors are logged, not thrown.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ArraySerializer<T> extends Serializer
{
	public void save(String file, List<T> list)
	{
		Log.d("myMMXtc", "ArraySerializer saving " + list.size() + " items");
		FileOutputStream out = null;
		try
		{
			Context context = myMMXtcApplication.getContext();
			out = context.openFileOutput(file, Context.MODE_PRIVATE);
			
			// Write the number of items, then each item's size followed by its bytes.
			out.write(ByteBuffer.allocate(4).putInt(list.size()).array());
			for (T item : list)
			{
				byte[] buffer = toBytes(item);
				
				// ByteBuffer writes big-endian, so a 300-byte item is preceded by the bytes 00 00
				// 01 2C.
				out.write(ByteBuffer.allocate(4).putInt(buffer.length).array());
				out.write(buffer);
			}
			
			// Write a trailing marker number.
			out.write(ByteBuffer.allocate(4).putInt(404).array());
		}
		catch (Exception e)
		{
			Log.d("myMMXtc", "failed to save data: " + e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.flush();
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<T> load(String file)
	{
		List<T> list = new ArrayList<T>();
		FileInputStream in = null;
		try
		{
			Context context = myMMXtcApplication.getContext();
			if (context.getFilesDir().exists())
			{
				try
				{
					in = context.openFileInput(file);
					int numItems = getBufferElementSize(in);
					Log.d("myMMXtc", "ArraySerializer loading " + numItems + " items");
					for (int i = 0; i < numItems; ++i)
					{
						int bufferSize = getBufferElementSize(in);
						byte[] buffer = new byte[bufferSize];
						in.read(buffer);
						Object item = fromBytes(buffer);
						// Items that fromBytes returns as null are skipped, so the list can be
						// shorter than the stored count.
						if (item != null) list.add((T) item);
					}
				}
				catch (FileNotFoundException e)
				{
					Log.d("myMMXtc", "file not found: " + e);
				}
			}
		}
		catch (Exception e)
		{
			Log.d("myMMXtc", "failed to load data", e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// A missing file gives an empty list; after any other error the list keeps the items read
		// before the failure.
		return list;
	}
}
