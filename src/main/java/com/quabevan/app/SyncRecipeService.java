/*
 * Finds hosts on the local network by UDP broadcast, then pulls their recipe lists and per-recipe
 * data over HTTP and merges them into JSON files in the app's external files folder.
 * onStartCommand runs syncRecipes on a new thread. syncRecipes sends a JSON hello from local port
 * 35987 to port 23857 and records each sender until a 5 s receive timeout. Then, for each host, it
 * merges Recipe.json into Recipe_all.json, fetches new recipes through downloadRecipe, and merges
 * the detail points of every unfinished recipe. The socket lives in the static
 * FirstActivity.udpSocket, which syncRecipes, onDestroy and other code share.
 */
package com.quabevan.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Find available host, and download the recipe of the host through UDP and HTTP **/
public class SyncRecipeService extends Service {

	/**
	 * Set in onCreate and read by getBroadcastAddress and syncRecipes to get the device's own IPv4
	 * address.
	 */
	WifiManager wifiManager;
	/**
	 * Addresses of the hosts that answered the last broadcast, cleared at the start of each sync;
	 * a host that replies twice is listed twice and synced twice.
	 */
	ArrayList<String> hosts = new ArrayList<String>();

	boolean running = false;
	boolean syncing = false;

	/**
	 * Being static, the listener can be set before any service instance exists and is kept across
	 * instances.
	 */
	static OnSyncCompleteListener syncListener;

	private final String modifySetting = "ModifySetting";

	public static void setOnSyncCompleteListener(OnSyncCompleteListener listener){
		syncListener = listener;
	}

	public SyncRecipeService(){

	}

	@Override
	public void onCreate(){

		running = true;

		// onCreate runs before onStartCommand, so the manager is ready when syncRecipes reads it.
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

		Log.d("Willie", "Service Start!");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		// Network calls would throw NetworkOnMainThreadException on the main thread where
		// onStartCommand runs. Each start command spawns a thread, and a start that arrives while
		// a sync holds the socket finds udpSocket set and does nothing.
		new Thread() {
			public void run() {
				syncRecipes();
			}
		}.start();

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// resume the sync.
		return Service.START_NOT_STICKY;

	}

	@Override
	public void onDestroy() {

		running = false;

		// Closing the shared socket makes a receive that is blocked in the sync thread throw a
		// SocketException, which syncRecipes handles in its SocketException branch.
		if(FirstActivity.udpSocket != null){
			FirstActivity.udpSocket.close();
			FirstActivity.udpSocket = null;
		}

		Log.d("Willie", "Service Stop!");

		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {

		// The same LocalBinder is returned to every client, and its getService hands back this
		// instance.
		return binder;

	}

	/** Return a broadcast address **/
	private InetAddress getBroadcastAddress() throws UnknownHostException {

		// Stays null when the interface is not found or has no address with a broadcast;
		// syncRecipes turns that null into its fallback address.
		InetAddress broadcastAddress = null;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		int ipAddress = wifiInfo.getIpAddress();
		// The lowest byte of the address holds the first octet
		String iptoString = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

		Log.d("IP!!", iptoString);

		try {
			// IPv6 entries of the interface have a null broadcast, so the loop stops at the first
			// IPv4 entry that has one.
			NetworkInterface netInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(iptoString));
			if (netInterface != null) {
				for (InterfaceAddress addr : netInterface.getInterfaceAddresses()) {
					InetAddress address = addr.getBroadcast();
					if (address != null) {
						broadcastAddress = address;
						break;
					}
				}
			}
		} catch (SocketException e) {
			// On failure the method returns null, and the caller falls back to its stored address.
			e.printStackTrace();
		}

		return broadcastAddress;

	}

	LocalBinder binder = new LocalBinder();

	/**
	 * Gives callers in the same process direct access to the running service object.
	 */
	public class LocalBinder extends Binder {
		public SyncRecipeService getService() {

			return SyncRecipeService.this;

		}
	}

	/** Sync the recipe **/
	public void syncRecipes(){

		Log.d("Willie", "Start sync recipe (In recipeSync method)!");


		// A non-null socket means a sync or other code holds it; the method then returns at once
		// and does not retry.
		if(FirstActivity.udpSocket == null) {

			hosts.clear();

			// Becomes true only after the socket is bound and configured. A SocketException after
			// that point, such as the socket being closed during receive, leads to a rerun, while
			// a bind failure on a busy port 35987 just skips the sync.
			Boolean closeAfterTimeout = false;

			try {

				try {

					// Sending and receiving share this socket, so replies must come back to port
					// 35987.
					FirstActivity.udpSocket = new DatagramSocket(35987);

					FirstActivity.udpSocket.setBroadcast(true);
					// The 5000 ms timeout is what ends discovery: the loop stops 5 s after the
					// last reply, and with no reply at all hosts stays empty and the HTTP phase
					// does nothing.
					FirstActivity.udpSocket.setSoTimeout(5000);

					closeAfterTimeout = true;

					String broadcastAddr;

					// getBroadcastAddress can return null, so the NullPointerException from
					// getHostAddress drops back to the pref BroadcastAddress (the limited broadcast address by default).
					try {
						broadcastAddr = getBroadcastAddress().getHostAddress();
					} catch (NullPointerException e) {
						e.printStackTrace();
						broadcastAddr = getSharedPreferences("sharedVariables", MODE_PRIVATE).getString("BroadcastAddress", "255.255.255.255");
					}

					WifiInfo wifiInfo = wifiManager.getConnectionInfo();

					int ipAddress = wifiInfo.getIpAddress();

					String iptoString = String.format("%d.%d.%d.%d",
							(ipAddress & 0xff),
							(ipAddress >> 8 & 0xff),
							(ipAddress >> 16 & 0xff),
							(ipAddress >> 24 & 0xff));

					// CompanyID is "002" when the pref CompanyIden is 0 and "001" otherwise,
					// including its default of 1; IP carries the device's own address.
					String sendString =
							"{" +
									"\n\t\"Message\":\"Hello, anybody home?\"," +
									"\n\t\"CompanyID\":\"" + (getSharedPreferences("sharedVariables", MODE_PRIVATE).getInt("CompanyIden", 1) == 0 ? "002" : "001") + "\"," +
									"\n\t\"IP\":[" +
									"\n\t\t{" +
									"\n\t\t\t\"Address\":\"" + iptoString + "\"" +
									"\n\t\t}" +
									"\n\t]" +
									"\n}";

					byte[] message = sendString.getBytes();

					DatagramPacket packet = new DatagramPacket(
							message,
							message.length,
							InetAddress.getByName(broadcastAddr),
							23857);

					// Only the sender address of each reply is used; the payload is ignored, and
					// the packet object is reused for every receive.
					byte[] recvBuf = new byte[15000];

					DatagramPacket receivePacket = new
							DatagramPacket(recvBuf, recvBuf.length);

					FirstActivity.udpSocket.send(packet);

					// Collect every host that answers until the receive times out.
					while (true) {

						// The loop only ends by exception: the timeout moves on to the HTTP phase,
						// while other I/O errors go to the outer catch blocks.
						FirstActivity.udpSocket.receive(receivePacket);

						InetAddress returnAddr = receivePacket.getAddress();

						hosts.add(returnAddr.getHostAddress());

					}

				} catch (SocketTimeoutException ex) {

					// The HTTP phase runs inside the timeout handler, so a JSON or I/O exception
					// for one host ends the sync for every remaining host.
					for(int ii = 0; ii < hosts.size(); ii++) {

						String address = "http://" + hosts.get(ii) + ":1280/Recipe/Recipe.json";

						URL url = new URL(address);

						File recipeFile_all = null;

						// One Recipe_all.json is shared by all hosts, so each host's new recipes
						// are merged into the same list.
						recipeFile_all = new File(getApplicationContext().getExternalFilesDir(null), "Recipe_all.json");

						String droid_string = "";

						FileOutputStream fos = null;

						// Used when the file does not exist yet: an empty Recipe list.
						String localString = "{\n" +
								"\t\"Recipe\":[\n" +
								"\t]\n" +
								"}";

						if (recipeFile_all.exists()) {

							byte[] byteString = new byte[(int) recipeFile_all.length()];

							try {

								FileInputStream fis = new FileInputStream(recipeFile_all);
								fis.read(byteString);

								fis.close();

								localString = new String(byteString);

							} catch (IOException e) {
								e.printStackTrace();
								// A local read failure skips this host and moves on to the next.
								continue;
							}

						}

						// An unreachable host throws IOException here, which ends the whole sync.
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();

						try {
							InputStream is = urlConnection.getInputStream();

							BufferedReader localReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

							do {

								String bufString = localReader.readLine();

								if(bufString == null){

									break;

								}

								// readLine drops the line breaks, so the lines are joined into one
								// string; JSON parsing tolerates this.
								droid_string += bufString;

							} while (true);

							is.close();

							Log.d("Willie", "Sync Remote Recipe.json: " + droid_string);

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						urlConnection.disconnect();

						JSONObject dRecipeObj = new JSONObject(droid_string);
						JSONObject lRecipeObj = new JSONObject(localString);

						boolean match;

						JSONArray dRecipeArray = dRecipeObj.getJSONArray("Recipe");
						JSONArray lRecipeArray = lRecipeObj.getJSONArray("Recipe");

						// Only remote recipes with EndOfCooking 0 are candidates for adding;
						// finished ones are never copied.
						for (int jj = 0; jj < dRecipeArray.length(); jj++) {

							if (dRecipeArray.getJSONObject(jj).getInt("EndOfCooking") == 0) {

								match = false;

								for (int kk = 0; kk < lRecipeArray.length(); kk++) {

									// Keys are compared as exact strings. The scan does not stop
									// at the first match, so each remote entry is checked against
									// the whole local list.
									if (dRecipeArray.getJSONObject(jj).getString("RecipeKey").equals(lRecipeArray.getJSONObject(kk).getString("RecipeKey"))) {

										match = true;

									}

								}

								// A key is only used if its folder stays under the external files
								// folder: "A1" passes, while "../other" resolves outside it and
								// the recipe is skipped.
								if (!match && isRecipeFolderInside(dRecipeArray.getJSONObject(jj).getString("RecipeKey"))) {

									// If the recipe does not exist in local, download the recipe.

									lRecipeArray.put(dRecipeArray.getJSONObject(jj));
									// The entry is added to the local list before the download, so
									// it is recorded in Recipe_all.json even when downloadRecipe
									// fails, since that method catches its own I/O errors.
									downloadRecipe(hosts.get(ii), dRecipeArray.getJSONObject(jj).getString("RecipeKey"));

								}

							}

						}

						// The list is rewritten by hand with only these six fields, so any other
						// field of an entry is dropped, and a missing field throws a JSONException
						// before the file is opened.
						ByteArrayOutputStream bos_all = new ByteArrayOutputStream();

						bos_all.write("{\n".getBytes());
						bos_all.write("\t\"Recipe\":[\n".getBytes());

						// Every entry except the last gets a trailing comma; an empty list writes
						// no entries and leaves "Recipe":[].
						for (int jj = 0; jj < lRecipeArray.length(); jj++) {

							JSONObject lRecipeObj_buf = lRecipeArray.getJSONObject(jj);

							if (jj != lRecipeArray.length() - 1) {

								String writeString = "\t\t{" +
										"\n\t\t\t\"Identify\":\"" + lRecipeObj_buf.getString("Identify") + "\"," +
										"\n\t\t\t\"RecipeKey\":\"" + lRecipeObj_buf.getString("RecipeKey") + "\"," +
										"\n\t\t\t\"HostID\":" + lRecipeObj_buf.getInt("HostID") + "," +
										"\n\t\t\t\"UDID\":" + lRecipeObj_buf.getInt("UDID") + "," +
										"\n\t\t\t\"Sync\":" + lRecipeObj_buf.getInt("Sync") + "," +
										"\n\t\t\t\"EndOfCooking\":" + lRecipeObj_buf.getInt("EndOfCooking") +
										"\n\t\t}," +
										"\n";

								bos_all.write(writeString.getBytes());

							} else {

								String writeString = "\t\t{" +
										"\n\t\t\t\"Identify\":\"" + lRecipeObj_buf.getString("Identify") + "\"," +
										"\n\t\t\t\"RecipeKey\":\"" + lRecipeObj_buf.getString("RecipeKey") + "\"," +
										"\n\t\t\t\"HostID\":" + lRecipeObj_buf.getInt("HostID") + "," +
										"\n\t\t\t\"UDID\":" + lRecipeObj_buf.getInt("UDID") + "," +
										"\n\t\t\t\"Sync\":" + lRecipeObj_buf.getInt("Sync") + "," +
										"\n\t\t\t\"EndOfCooking\":" + lRecipeObj_buf.getInt("EndOfCooking") +
										"\n\t\t}" +
										"\n";

								bos_all.write(writeString.getBytes());

							}

						}

						bos_all.write("\t]\n".getBytes());
						bos_all.write("}".getBytes());

						// FileOutputStream truncates the file, so the rebuilt list fully replaces
						// the old one.
						fos = new FileOutputStream(recipeFile_all);
						try {
							bos_all.writeTo(fos);
						} finally {
							fos.close();
						}

						// Sync the details of every unfinished local recipe.

						for(int jj = 0; jj < lRecipeArray.length(); jj++){

							// Covers both the entries just added and unfinished recipes already
							// stored locally.
							if(lRecipeArray.getJSONObject(jj).getInt("EndOfCooking") == 0
									&& isRecipeFolderInside(lRecipeArray.getJSONObject(jj).getString("RecipeKey"))){

								String address_detail = "http://" + hosts.get(ii) + ":1280/Recipe/"
										+ lRecipeArray.getJSONObject(jj).getString("RecipeKey")
										+ "/RecipeDetail.json";

								URL url_detail = new URL(address_detail);

								File recipeDetailFile_all = null;

								// getExternalFilesDir with a name returns the subfolder of that
								// name, creating it if needed.
								File folder = getApplicationContext().getExternalFilesDir(lRecipeArray.getJSONObject(jj).getString("RecipeKey"));
								recipeDetailFile_all = new File(folder, "RecipeDetail.json");

								String droid_string_detail = "";

								// localString is reused for the detail file and defaults to an
								// empty RecipeDetailInfo list.
								localString = "{\n" +
										"\t\"RecipeDetailInfo\":[\n" +
										"\t]\n" +
										"}";

								if (recipeDetailFile_all.exists()) {

									byte[] byteString = new byte[(int) recipeDetailFile_all.length()];

									try {
										FileInputStream fis = new FileInputStream(recipeDetailFile_all);
										fis.read(byteString);

										fis.close();

										localString = new String(byteString);
									} catch (IOException e) {
										e.printStackTrace();
										// A local read failure skips this recipe only.
										continue;
									}

								}

								HttpURLConnection urlConnection_detail = (HttpURLConnection) url_detail.openConnection();
								urlConnection_detail.setRequestMethod("GET");
								urlConnection_detail.connect();

								try {
									InputStream is_detail = urlConnection_detail.getInputStream();
									BufferedReader localReader_detail = new BufferedReader(new InputStreamReader(is_detail, "UTF-8"));

									do {
										String bufString_detail = localReader_detail.readLine();
										if (bufString_detail == null) {
											break;
										}
										droid_string_detail = droid_string_detail + bufString_detail;
									} while (true);

									is_detail.close();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								urlConnection_detail.disconnect();

								// An empty response, such as after a 404, counts as an empty
								// remote list, so the local points are kept and written back.
								if(droid_string_detail.equals("")){

									droid_string_detail = "{\n" +
											"\t\"RecipeDetailInfo\":[\n" +
											"\t]\n" +
											"}";

								}

								JSONObject dRecipeDetailObj = new JSONObject(droid_string_detail);
								JSONObject lRecipeDetailObj = new JSONObject(localString);

								JSONArray dRecipeDetailArray = dRecipeDetailObj.getJSONArray("RecipeDetailInfo");
								JSONArray lRecipeDetailArray = lRecipeDetailObj.getJSONArray("RecipeDetailInfo");

								for(int kk = 0; kk < dRecipeDetailArray.length(); kk++){

									Boolean match_detail = false;

									for(int mm = 0; mm < lRecipeDetailArray.length(); mm++){

										// A remote point matches a local one when the timestamps
										// differ by at most 10 and both temperatures are exactly
										// equal. Remote {100, 180.0, 55.5} matches local {108,
										// 180.0, 55.5}, but at timestamp 111 the gap is 11 and it
										// is added as a new point.
										if(Math.abs(dRecipeDetailArray.getJSONObject(kk).getInt("TimeStamp") - lRecipeDetailArray.getJSONObject(mm).getInt("TimeStamp")) <= 10
												&& dRecipeDetailArray.getJSONObject(kk).getDouble("AirTemperature") == lRecipeDetailArray.getJSONObject(mm).getDouble("AirTemperature")
												&& dRecipeDetailArray.getJSONObject(kk).getDouble("InternalTemperature") == lRecipeDetailArray.getJSONObject(mm).getDouble("InternalTemperature")){

											match_detail = true;

										}

									}

									if(!match_detail){

										// Add the remote entry that is missing locally.

										lRecipeDetailArray.put(dRecipeDetailArray.getJSONObject(kk));

									}

								}

								JSONArray sortedLRecipeDetailArray = new JSONArray();

								// Ascending TimeStamp order, so the last element written below is
								// the latest point.
								sortedLRecipeDetailArray = sortByTimeStamp(lRecipeDetailArray);

								File recipeVersionFolder = getApplicationContext().getExternalFilesDir(lRecipeArray.getJSONObject(jj).getString("RecipeKey"));

								File recipeVersionFile = new File(recipeVersionFolder, "RecipeVersion.json");

								// Both stay 0 unless read from the local version file or from the
								// host.
								int initTimeStamp = 0, endTimeStamp = 0;

								// An existing local version file wins, and the host is asked only
								// when it is absent. Because the file is rewritten at the end of
								// every pass, the host's values are fetched at most once per
								// recipe.
								if(recipeVersionFile.exists()){

									byte[] byteString_recipeVersion = new byte[(int) recipeVersionFile.length()];

									try {
										FileInputStream fis = new FileInputStream(recipeVersionFile);

										fis.read(byteString_recipeVersion);

										fis.close();

										String localString_recipeVersion = new String(byteString_recipeVersion);

										JSONObject jObj = new JSONObject(localString_recipeVersion);

										// A missing key throws JSONException, which only the outer
										// catch handles, so the whole sync ends.
										initTimeStamp = jObj.getInt("InitialTimeStamp");
										endTimeStamp = jObj.getInt("TargetTimeStamp");

									} catch (IOException e) {
										// On a read error both timestamps stay 0 and are written
										// out as 0.
										e.printStackTrace();
									}

								}
								else{

									String address_recipeVersion = "http://" + hosts.get(ii) + ":1280/Recipe/"
											+ lRecipeArray.getJSONObject(jj).getString("RecipeKey")
											+ "/RecipeVersion.json";

									URL recipeVersionURL = new URL(address_recipeVersion);

									HttpURLConnection httpURLConnection = (HttpURLConnection) recipeVersionURL.openConnection();
									httpURLConnection.setRequestMethod("GET");
									httpURLConnection.connect();

									String droid_string_recipeVersion = "";

									try {
										InputStream inputStream = httpURLConnection.getInputStream();

										BufferedReader reader_recipeVersion = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

										do{

											String bufString = reader_recipeVersion.readLine();

											if(bufString == null){
												break;
											}

											droid_string_recipeVersion = droid_string_recipeVersion + bufString;

										}while(true);

										inputStream.close();

									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}

									httpURLConnection.disconnect();

									// An empty response, such as after a 404, leaves both
									// timestamps at 0.
									if(!droid_string_recipeVersion.equals("")){

										JSONObject jObject = new JSONObject(droid_string_recipeVersion);

										initTimeStamp = jObject.getInt("InitialTimeStamp");
										endTimeStamp = jObject.getInt("TargetTimeStamp");

									}

								}

								// The version file is rewritten on every pass, once its content
								// is complete.
								ByteArrayOutputStream bos_recipeVersion = new ByteArrayOutputStream();

								ByteArrayOutputStream bos_detail = new ByteArrayOutputStream();

								bos_detail.write("{\n".getBytes());
								bos_detail.write("\t\"RecipeDetailInfo\":[\n".getBytes());

								// Set only in the last-entry branch, so it stays false exactly
								// when the sorted list is empty.
								Boolean written = false;

								for(int kk = 0; kk < sortedLRecipeDetailArray.length(); kk++){

									JSONObject lRecipeDetailObj_buf = sortedLRecipeDetailArray.getJSONObject(kk);

									if(kk != sortedLRecipeDetailArray.length() - 1){

										String writeString_detail = "\t\t{" +
												"\n\t\t\t\"TimeStamp\":" + lRecipeDetailObj_buf.getInt("TimeStamp") + "," +
												"\n\t\t\t\"AirTemperature\":" + lRecipeDetailObj_buf.getDouble("AirTemperature") + "," +
												"\n\t\t\t\"InternalTemperature\":" + lRecipeDetailObj_buf.getDouble("InternalTemperature") +
												"\n\t\t}," +
												"\n";

										bos_detail.write(writeString_detail.getBytes());

									}
									else{

										// The last detail entry is also written into the version file.

										String writeString_detail_last = "\t\t{" +
												"\n\t\t\t\"TimeStamp\":" + lRecipeDetailObj_buf.getInt("TimeStamp") + "," +
												"\n\t\t\t\"AirTemperature\":" + lRecipeDetailObj_buf.getDouble("AirTemperature") + "," +
												"\n\t\t\t\"InternalTemperature\":" + lRecipeDetailObj_buf.getDouble("InternalTemperature") +
												"\n\t\t}" +
												"\n";

										bos_detail.write(writeString_detail_last.getBytes());

										// RecipeVersion is the number of detail points. With
										// points at timestamps 10, 20 and 30 the file gets
										// RecipeVersion 3 and a single entry with TimeStamp 30.
										String writeString_recipeVersion = "{" +
												"\n\t\"RecipeVersion\":" + sortedLRecipeDetailArray.length() + "," +
												"\n\t\"InitialTimeStamp\":" + initTimeStamp + "," +
												"\n\t\"TargetTimeStamp\":" + endTimeStamp + "," +
												"\n\t\"RecipeDetailInfo\":[" +
												"\n\t\t{" +
												"\n\t\t\t\"TimeStamp\":" + lRecipeDetailObj_buf.getInt("TimeStamp") + "," +
												"\n\t\t\t\"AirTemperature\":" + lRecipeDetailObj_buf.getDouble("AirTemperature") + "," +
												"\n\t\t\t\"InternalTemperature\":" + lRecipeDetailObj_buf.getDouble("InternalTemperature") +
												"\n\t\t}" +
												"\n\t]" +
												"\n}";

										bos_recipeVersion.write(writeString_recipeVersion.getBytes());

										written = true;

									}

								}

								bos_detail.write("\t]\n".getBytes());
								bos_detail.write("}".getBytes());

								// With no points, an all-zero version file is written, and any
								// timestamps read above are dropped.
								if(!written){

									String writeString_recipeVersion = "{" +
											"\n\t\"RecipeVersion\":0," +
											"\n\t\"InitialTimeStamp\":0," +
											"\n\t\"TargetTimeStamp\":0," +
											"\n\t\"RecipeDetailInfo\":[" +
											"\n\t\t{" +
											"\n\t\t\t\"TimeStamp\":0," +
											"\n\t\t\t\"AirTemperature\":0," +
											"\n\t\t\t\"InternalTemperature\":0" +
											"\n\t\t}" +
											"\n\t]" +
											"\n}";

									bos_recipeVersion.write(writeString_recipeVersion.getBytes());

								}

								// The detail file is written before the version file; both are
								// truncated and fully replaced.
								fos = new FileOutputStream(recipeDetailFile_all);
								try {
									bos_detail.writeTo(fos);
								} finally {
									fos.close();
								}
								FileOutputStream fos_recipeVersion = new FileOutputStream(recipeVersionFile);
								try {
									bos_recipeVersion.writeTo(fos_recipeVersion);
								} finally {
									fos_recipeVersion.close();
								}

							}

						}

					}
				}
			}
			catch(SocketException e) {

				e.printStackTrace();

				Log.d("Willie", "Socket exception. Maybe already bounded. Skip sync.");

				// The nested call runs before this call's finally block. It therefore starts a new
				// discovery only if the shared socket was already cleared, as onDestroy does;
				// otherwise it finds the socket set and returns.
				if(closeAfterTimeout){

					Log.d("Willie", "The running sync will redo.");

					syncRecipes();

				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {

				Log.d("Willie", "Index out of bound!!");
				e.printStackTrace();
			} finally {

				// Reached on every path past the null check; closing and clearing the socket frees
				// port 35987 for the next sync.
				if (FirstActivity.udpSocket != null){

					FirstActivity.udpSocket.close();
					FirstActivity.udpSocket = null;
				}

			}
		}
	}

	/** Sort the recipe detail JSON by time stamp **/
	private JSONArray sortByTimeStamp(JSONArray jsonArr) {

		// Copies the entries to a list, sorts it with Collections.sort, which is stable so equal
		// timestamps keep their order, and builds a new array from it.
		JSONArray sortedJsonArr = new JSONArray();

		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				jsonList.add(jsonArr.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Collections.sort(jsonList, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject a, JSONObject b) {
				return compareByTimeStamp(a, b);
			}

			public int compareByTimeStamp(JSONObject a, JSONObject b) {
				int valA = 0;
				int valB = 0;

				try {

					valA = a.getInt("TimeStamp");
					valB = b.getInt("TimeStamp");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Negative puts a first: for timestamps 10 and 30 the result is -20, so 10 comes
				// first.
				return (int)(valA - valB);
			}
		});

		for (int i = 0; i < jsonArr.length(); i++) {
			sortedJsonArr.put(jsonList.get(i));
		}

		return sortedJsonArr;
	}

	/** Check that the folder of a recipe key lies inside the app's external files folder **/
	private boolean isRecipeFolderInside(String recipeKey) throws IOException {

		// getExternalFilesDir returns null when external storage is unavailable; in that case no
		// check is possible and every key passes.
		File base = getApplicationContext().getExternalFilesDir(null);

		if (base == null) {
			return true;
		}

		// Canonical paths resolve "..", "." and symbolic links, so the comparison is made on real
		// locations.
		String basePath = base.getCanonicalPath();
		String folderPath = new File(base, recipeKey).getCanonicalPath();

		// The separator stops a sibling from passing the prefix test: with base /x/files, key
		// "../files2" gives /x/files2, which starts with "/x/files" but not with "/x/files/". An
		// empty key or "." resolves to the base itself and passes.
		return folderPath.equals(basePath) || folderPath.startsWith(basePath + File.separator);
	}

	/** When a recipe is added on hosts, download the recipe from host **/
	private void downloadRecipe(String host, String identifyRecipeKey) {

		URL recipeSetting_url, recipeDetail_url, recipeVersion_url;
		InputStream is;

		try {

			// The same folder check runs again, so a direct call cannot write outside the external
			// files folder.
			if (!isRecipeFolderInside(identifyRecipeKey)) {
				return;
			}

			recipeSetting_url = new URL("http://" + host + ":1280/Recipe/" + identifyRecipeKey + "/RecipeSetting.json");
			recipeDetail_url = new URL("http://" + host + ":1280/Recipe/" + identifyRecipeKey + "/RecipeDetail.json");
			recipeVersion_url = new URL("http://" + host + ":1280/Recipe/" + identifyRecipeKey + "/RecipeVersion.json");

			HttpURLConnection urlConnection = (HttpURLConnection)recipeSetting_url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			File folder = getApplicationContext().getExternalFilesDir(identifyRecipeKey);
			File niceFile = new File(folder, "RecipeSetting.json");

			// The output file is created or truncated before any byte arrives, so a failed request
			// leaves an empty file that the check below removes.
			FileOutputStream fos = new FileOutputStream(niceFile);

			Boolean inputChecked = false;

			try {

				is = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];

				int bufferLength = 0;

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((bufferLength = is.read(buffer)) > 0) {

					fos.write(buffer, 0, bufferLength);
					Log.d("Willie", "buffer read!");

					inputChecked = true;

				}

				is.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			fos.close();

			urlConnection.disconnect();

			// An empty file is removed, so a missing local file means the host sent no content.
			if (inputChecked == false) {

				if (niceFile.exists()) {
					niceFile.delete();
				}

			}

			// The same request, write and empty-check steps are repeated for the detail file.
			urlConnection = (HttpURLConnection) recipeDetail_url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			niceFile = new File(folder, "RecipeDetail.json");

			fos = new FileOutputStream(niceFile);

			inputChecked = false;

			try {

				is = urlConnection.getInputStream();

				byte[] buffer2 = new byte[1024];

				int bufferLength2 = 0;

				while ((bufferLength2 = is.read(buffer2)) > 0) {

					fos.write(buffer2, 0, bufferLength2);
					Log.d("Willie", "buffer2 read!");

					inputChecked = true;

				}

				is.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			fos.close();

			urlConnection.disconnect();

			if (inputChecked == false) {

				if (niceFile.exists()) {
					niceFile.delete();
				}

			}

			// The version file is fetched last. Since this runs before the detail loop in
			// syncRecipes, that loop finds the file locally and reads its timestamps from it.
			urlConnection = (HttpURLConnection) recipeVersion_url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			niceFile = new File(folder, "RecipeVersion.json");

			fos = new FileOutputStream(niceFile);

			inputChecked = false;

			try {

				is = urlConnection.getInputStream();

				byte[] buffer3 = new byte[1024];

				int bufferLength3 = 0;

				while ((bufferLength3 = is.read(buffer3)) > 0) {

					fos.write(buffer3, 0, bufferLength3);
					Log.d("Willie", "buffer3 read!");

					inputChecked = true;

				}

				is.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			fos.close();

			urlConnection.disconnect();

			if (inputChecked == false) {

				if (niceFile.exists()) {
					niceFile.delete();
				}

			}
		}

		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
