/*
 * Answers discovery messages on UDP port 23857. A background thread receives JSON datagrams and
 * replies to each sender's address and port with a JSON object that gives this device's CompanyID,
 * its SystemRole taken from isMaster, and the peers from GetNowCookingService.getPeers(). Packets
 * from this device's own Wi-Fi address are ignored, and messages that contain IP are answered only
 * when the company matches and this device is not already listed. start() sets listening and
 * launches the thread; stop() clears the flag and closes the socket, which ends a blocked receive.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerBroadcastReceiver {

	/**
	 * Overwritten with the current Wi-Fi address on every packet, so the constructor value only
	 * matters until the first packet arrives.
	 */
	String localAddress;

	Context context;
	WifiManager wifiManager;
	int localIp;
	DatagramSocket socket;
	/**
	 * Guards the receive loop, but is only checked after each receive returns.
	 */
	boolean listening = false;
	SyncCompleteListener syncCompleteListener;
	RecipeListener applyRecipeListener;

	private final String VERSION = "2.1.10";
	private final String MODIFY_SETTING_TAG = "ModifySetting";

	ReceiveThread receiveThread;

	private SharedPreferences preferences;

	public PeerBroadcastReceiver(String address, Context c) {
		localAddress = address;
		context = c;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		preferences = this.context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
	}

	public void setOnApplySyncRecipeListener(RecipeListener listener) {
		this.applyRecipeListener = listener;
	}
	
	public void setOnSyncCompleteListener(SyncCompleteListener listener) {
		this.syncCompleteListener = listener;
	}

	class ReceiveThread extends Thread {

		public void run() {
			super.run();
			try {
				// Binding fails if another socket already holds port 23857, and the resulting
				// IOException ends the thread.
				socket = new DatagramSocket(23857);
				socket.setBroadcast(true);
				int count = 0;
				while (listening) {
					Log.d("Robin", "Ready to receive broadcast packets!");

					byte[] recvBuf = new byte[15000];
					DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
					socket.receive(packet); // Blocks until a packet is received.
					count++;

					String message = new String(packet.getData()).trim();
					InetAddress senderAddress = packet.getAddress();
					String senderAddressString = senderAddress.getHostAddress();
					int senderPort = packet.getPort();
					// Recomputed for each packet so that address changes are picked up; the low
					// byte comes first, so 0x0A01A8C0 gives 192.168.1.10.
					localIp = wifiManager.getConnectionInfo().getIpAddress();
					localAddress = String.format("%d.%d.%d.%d", (localIp & 0xff),
							(localIp >> 8 & 0xff),(localIp >> 16 & 0xff),
							(localIp >> 24 & 0xff));

					Log.d("Robin", "Compare:" + localAddress + "/"
							+ senderAddressString + "/");
					Log.d("Robin", "Data Received:" + message);

					// Ignores packets sent from this device's own Wi-Fi address.
					if (localAddress.equals(senderAddressString)) {
						continue;
					} else {
						// Any message containing the text IP, such as the scanner's hello with its
						// empty IP array, is parsed and filtered; other messages are answered
						// without any checks.
						if (message.contains("IP")) {

							try {
								JSONObject jsonObject = new JSONObject(message);
								JSONArray peerArray = jsonObject
										.getJSONArray("IP");

								// With CompanyIden 0, only CompanyID 002 or 999 is answered, and
								// the reply says 002.
								int CompanyIden = preferences.getInt("CompanyIden", 1);
								if (CompanyIden == 0) {
									if (jsonObject.getString("CompanyID")
											.equalsIgnoreCase("002")
											|| jsonObject
													.getString("CompanyID")
													.equalsIgnoreCase("999")) {
										boolean localIpFoundInList = false;
										// No reply is sent when this device's address already
										// appears as an Address entry in the sender's IP list; an
										// empty list, as in the hello, always gets a reply.
										for (int i = 0; i < peerArray.length(); i++) {
											if (peerArray.getJSONObject(i)
													.getString("Address")
													.equals(localAddress)) {
												localIpFoundInList = true;
											}
										}
										if (localIpFoundInList == false) {

											// SystemRole is 1 when isMaster is set and 0
											// otherwise.
											int syncRole = (preferences.getBoolean("isMaster",false)) ? 1 : 0;

											StringBuilder JSONTemplate = new StringBuilder();

											ArrayList<BridgeInfo> peers = GetNowCookingService.getPeers();

											JSONTemplate.append("{\n\t\"ModelType\":1,\n\t\"CompanyID\":\"002\",\n\t\"SystemRole\":"+syncRole+",\n\t\"Peers\":[\n");

											// Putting a comma after every entry except the last
											// keeps Peers valid JSON; with no peers the array is
											// empty, and two peers give "}," then "}".
											for (int i = 0; i < peers.size(); i++) {
												if (i == peers.size() - 1) {
													JSONTemplate
															.append("\t\t{\n\t\t\t\"ModelType\":"
																	+ peers.get(i).getModelType()
																	+ ",\n\t\t\t\"SystemRole\":"
																	+ peers.get(i).getSystemRole()
																	+ ",\n\t\t\t\"IP\":\""
																	+ peers.get(i).getIp() + "\"\n\t\t}\n");
												} else {
													JSONTemplate
															.append("\t\t{\n\t\t\t\"ModelType\":"
																	+ peers.get(i).getModelType()
																	+ ",\n\t\t\t\"SystemRole\":"
																	+ peers.get(i).getSystemRole()
																	+ ",\n\t\t\t\"IP\":\""
																	+ peers.get(i).getIp() + "\"\n\t\t},\n");
												}
											}
											JSONTemplate.append("\t]\n}");
											Log.d("ROBIN-1", "Reply broadcast: "+JSONTemplate.toString());

											// Send reply data.
											byte[] sendData = JSONTemplate
													.toString().getBytes();
											DatagramPacket sendPacket = new DatagramPacket(
													sendData, sendData.length,
													senderAddress, senderPort);
											// The reply goes to the sender's address and source
											// port, such as the scanner's 35987, rather than to
											// the broadcast port.
											socket.send(sendPacket);
										}
									}
								} else if (CompanyIden == 1) {

									// With CompanyIden 1, CompanyID 001, 002, 999 or 998 is
									// answered, and the reply says 001; everything else matches
									// the branch above.
									if (jsonObject
											.getString("CompanyID")
											.equalsIgnoreCase("001")
											|| jsonObject
													.getString("CompanyID")
													.equalsIgnoreCase("002")
											|| jsonObject
													.getString("CompanyID")
													.equalsIgnoreCase("999")
											|| jsonObject
													.getString("CompanyID")
													.equalsIgnoreCase("998")) {

										boolean localIpFoundInList = false;
										for (int i = 0; i < peerArray.length(); i++) {
											if (peerArray.getJSONObject(i)
													.getString("Address")
													.equals(localAddress)) {
												localIpFoundInList = true;
											}
										}
										if (localIpFoundInList == false) {

											int syncRole = (preferences.getBoolean("isMaster",false)) ? 1 : 0;

											StringBuilder JSONTemplate = new StringBuilder();

											ArrayList<BridgeInfo> peers = GetNowCookingService.getPeers();

											JSONTemplate.append("{\n\t\"ModelType\":1,\n\t\"CompanyID\":\"001\",\n\t\"SystemRole\":"+syncRole+",\n\t\"Peers\":[\n");

											for (int i = 0; i < peers.size(); i++) {
												if (i == peers.size() - 1) {
													JSONTemplate
															.append("\t\t{\n\t\t\t\"ModelType\":"
																	+ peers.get(i).getModelType()
																	+ ",\n\t\t\t\"SystemRole\":"
																	+ peers.get(i).getSystemRole()
																	+ ",\n\t\t\t\"IP\":\""
																	+ peers.get(i).getIp() + "\"\n\t\t}\n");
												} else {
													JSONTemplate
															.append("\t\t{\n\t\t\t\"ModelType\":"
																	+ peers.get(i).getModelType()
																	+ ",\n\t\t\t\"SystemRole\":"
																	+ peers.get(i).getSystemRole()
																	+ ",\n\t\t\t\"IP\":\""
																	+ peers.get(i).getIp() + "\"\n\t\t},\n");
												}
											}
											JSONTemplate.append("\t]\n}");
											Log.d("ROBIN-1", "Reply broadcast: "+JSONTemplate.toString());

											// Send reply data.
											byte[] sendData = JSONTemplate
													.toString().getBytes();
											DatagramPacket sendPacket = new DatagramPacket(
													sendData, sendData.length,
													senderAddress, senderPort);
											socket.send(sendPacket);

										}
									}
								}
							} catch (JSONException e) {
								// A message that is malformed, or lacks IP, CompanyID or Address,
								// is logged and skipped, and listening continues.
								e.printStackTrace();
							}
						} else {
							// Messages without IP skip parsing and the company filter and are
							// always answered.
							int syncRole = (preferences.getBoolean("isMaster",false)) ? 1 : 0;
							
							StringBuilder JSONTemplate = new StringBuilder();
							ArrayList<BridgeInfo> peers = GetNowCookingService.getPeers();
							String header = "";

							int CompanyIden = preferences.getInt("CompanyIden", 1);
							if (CompanyIden == 0) {
								header = "{\n\t\"ModelType\":1,\n\t\"CompanyID\":\"002\",\n\t\"SystemRole\":"+syncRole+",\n\t\"Peers\":[\n";
							} else if (CompanyIden == 1) {
								header = "{\n\t\"ModelType\":1,\n\t\"CompanyID\":\"001\",\n\t\"SystemRole\":"+syncRole+",\n\t\"Peers\":[\n";
							}
							JSONTemplate.append(header);

							for (int i = 0; i < peers.size(); i++) {
								if (i == peers.size() - 1) {
									JSONTemplate
											.append("\t\t{\n\t\t\t\"ModelType\":"
													+ peers.get(i).getModelType()
													+ ",\n\t\t\t\"SystemRole\":"
															+ peers.get(i).getSystemRole()
													+ ",\n\t\t\t\"IP\":\""
													+ peers.get(i).getIp() + "\"\n\t\t}\n");
								} else {
									JSONTemplate
											.append("\t\t{\n\t\t\t\"ModelType\":"
													+ peers.get(i).getModelType()
													+ ",\n\t\t\t\"SystemRole\":"
															+ peers.get(i).getSystemRole()
													+ ",\n\t\t\t\"IP\":\""
													+ peers.get(i).getIp() + "\"\n\t\t},\n");
								}
							}
							JSONTemplate.append("\t]\n}");
							Log.d("ROBIN-1", "Reply broadcast: "+JSONTemplate.toString());

							// Send reply data.
							byte[] sendData = JSONTemplate.toString().getBytes();
							DatagramPacket sendPacket = new DatagramPacket(
									sendData, sendData.length, senderAddress, senderPort);
							// A send failure throws out of the loop and ends the thread.
							socket.send(sendPacket);
						}
					}
				}
				// Reached only when listening has turned false and one more packet then arrives.
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// Any IOException, whether a failed bind, a send error or the close done by
				// stop(), ends the thread with this log line.
				Log.d("Robin",
						"IOException caused by forcing to close socket when waiting for receiving packets.");
			}
		}
	}

    public void start() {
		// Set before the thread starts, so the loop is entered.
		listening = true;
		receiveThread = new ReceiveThread();
		receiveThread.start();
	};
	
    public void stop() {
		// Clearing the flag alone does not end a blocked receive; closing the socket does, by
		// making receive throw.
		listening = false;
		Log.d("Robin","STOP LISTENING.");
		if(socket!=null) {
			socket.close();
			Log.d("Robin","SOCKET CLOSED.");
		}
		if(receiveThread!=null) {
			receiveThread.interrupt();
		}
	};

}
