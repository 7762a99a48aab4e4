/*
 * Sends one HTTP request on an AsyncTask: GET when packet is null, otherwise a POST with a
 * form-encoded body. The listener is called on the UI thread with code 0 and the body, or with an
 * error code and null. connection_count counts requests whose background work has not yet
 * finished.
 */
package jp.belnevan.monsterbox;

import android.os.AsyncTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class Connection
{
	static private final AtomicInteger connection_count = new AtomicInteger();

	static public void send(String url, String packet, Listner listner)
	{
		// The object is not kept; the running task refers to it.
		new Connection(url, packet, listner);
	}

	static public int getCount()
	{
		return connection_count.get();
	}

	public interface Listner
	{
		void onRecieve(int errorCode, String res);
	}
	private Listner listner;

	public Connection(String url, String packet, Listner listner)
	{
		// Counted before the task starts, so getCount() already includes this request.
		connection_count.incrementAndGet();

		this.listner = listner;
		AsyncTask<String,Void,String> task=new AsyncTask<String, Void, String>(){
			// 600 means no response came; a 4xx or 5xx response puts its status here.
			private int error_code = 600;

			@Override
			protected String doInBackground(String... params){
				String res = null;
				final HttpClient httpclient = new DefaultHttpClient();
				try{
					HttpResponse response = null;
					// GET when there is no body, POST otherwise
					if(params[1] == null){
						HttpGet httpget = new HttpGet(params[0]);
						response = httpclient.execute(httpget);
					}
					else{
						HttpPost httppost = new HttpPost(params[0]);
						StringEntity entity = new StringEntity(params[1]);
						entity.setChunked(false);
						entity.setContentType("application/x-www-form-urlencoded");

						httppost.setEntity(entity);
						response = httpclient.execute(httppost);
					}
					// 1xx to 3xx, and anything 600 or above, count as success and their body is
					// read. A 404 gives error_code 404 and a null result.
					int statusCode = response.getStatusLine().getStatusCode();
					if(statusCode >= 400 && statusCode < 600)
					{
						error_code = statusCode;
					}
					else
					{
						// If reading the body throws, the result stays null and 600 is reported;
						// an empty body is non-null and is reported with code 0.
						res = EntityUtils.toString(response.getEntity() , "UTF-8");
					}
				}
				catch (Exception e){
				}
				finally{
					httpclient.getConnectionManager().shutdown();
					// Runs before onPostExecute, so getCount() can drop before the listener has
					// been called.
					connection_count.decrementAndGet();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String res){
				if (res == null)
				{
					// No body was read: the status of a 4xx or 5xx response, else 600.
					listner.onRecieve(error_code, null);
				}
				else
				{
					listner.onRecieve(0, res);
				}
			}
		};

		// params[0] is the URL and params[1] the body, or null for a GET.
		task.execute(url, packet);
	}
}
