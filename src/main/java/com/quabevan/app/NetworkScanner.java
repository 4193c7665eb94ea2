/*
 * Finds devices on the local Wi-Fi subnet over UDP. A scan thread sends a JSON hello to port
 * 23857, first to the broadcast address and then to each host of the local /24, from a socket on
 * port 35987 that is held in FirstActivity.udpSocket. It collects JSON replies whose CompanyID
 * fits the stored CompanyIden, and puts each sender and each peer it lists, without duplicates,
 * into parallel address and model-type lists. One second after the thread finishes, a Handler
 * passes those lists to the ScanResultListener. startScan clears the lists and starts the thread;
 * stopScan sets the cancel flag and closes the shared socket.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkScanner {

    /**
     * Must be set before a scan completes, because the completion callback calls it directly.
     */
    ScanResultListener listener;
    /**
     * Set by stopScan and read by the receive loop. It is separate from the ScanThread field of
     * the same name, whose value is the one reported to the listener.
     */
    private boolean cancelled = false;
    /**
     * getBroadcastAddress fills these with the octets of the device's Wi-Fi address, and the first
     * three form the /24 prefix for the polling sweeps.
     */
    int[] localIpBytes = new int[4];
    Context context;
    WifiManager wifiManager;
    /**
     * Created on the thread that constructs the scanner, so that thread must have a Looper, and
     * the completion callback runs on it.
     */
    Handler handler = new Handler();
    /**
     * Set to 1 when an accepted reply arrives and reset to 0 when a scan starts. After a receive
     * timeout it decides between polling again and stopping.
     */
    int extenderFound = 0;
    /**
     * Index n of peerModelTypes holds the model type of the address at index n of peerAddresses.
     */
    ArrayList<String> peerAddresses = new ArrayList<String>();
    ArrayList<String> peerModelTypes = new ArrayList<String>();
    private SharedPreferences preferences;

    public NetworkScanner(Context c) {
	peerAddresses.clear();
    peerModelTypes.clear();
	context = c;
	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	preferences = this.context.getSharedPreferences("sharedVariables",
		Context.MODE_PRIVATE);
    }

    public void setScanResultListener(ScanResultListener l) {
	listener = l;
    }

    public void startScan() {
	// The lists must be cleared before the thread starts, because the thread appends to these same
	// lists.
	peerAddresses.clear();
    peerModelTypes.clear();
	cancelled = false;
	Log.d("ROBIN-1", "StartScan!!!");
	startScanThread();
    };

    private void startScanThread() {
	extenderFound = 0;
	ScanThread sThread = new ScanThread();
	sThread.start();
    }

    class ScanThread extends Thread {

	String replyMessage = "";
	Message msgAddress = new Message();
	Message msgModelType = new Message();
	Message msgPeers = new Message();
	Message msgStatus = new Message();
	Message[] msgSlots = new Message[255];;
	String statusText = "";
	Bundle statusBundle = new Bundle();
	/**
	 * Shadows the outer flag and becomes true only when the scan aborts with an exception; this is
	 * the value passed to onScanComplete.
	 */
	boolean cancelled = false;

	public void run() {
	    // Defaults to 1. The value picks the CompanyID sent in the hello and the set of reply IDs
	    // that are accepted.
	    int CompanyIden = preferences.getInt("CompanyIden", 1);
	    if (CompanyIden == 0) {
		replyMessage = "{\n\t\"Message\":\"Hello, anybody home?\",\n\t\"CompanyID\":\"002\",\n\t\"IP\":[\n\t]\n}";
	    } else if (CompanyIden == 1) {
		replyMessage = "{\n\t\"Message\":\"Hello, anybody home?\",\n\t\"CompanyID\":\"001\",\n\t\"IP\":[\n\t]\n}";
	    }
	    Log.d("INRUN","bbb");
	    super.run();
	    Log.d("INRUN","ccc");
	    for (int i = 0; i < 255; i++) {
		msgSlots[i] = new Message();
	    }

	    DatagramSocket scanSocket = null;
	    try {
        String scanAddress = preferences.getString("BroadcastAddress", "255.255.255.255");
		try {
	        // As a side effect this also fills localIpBytes, which both polling sweeps rely on.
	        InetAddress broadcastAddress = getBroadcastAddress();
		    scanAddress = broadcastAddress.getHostAddress();
        }
        catch (NullPointerException e) { e.printStackTrace(); }
		Log.d("BROADCASTIP",scanAddress);
			
		// The scan only runs when no shared socket exists. Otherwise the whole body is skipped,
		// and the listener still receives the freshly cleared lists.
		if (FirstActivity.udpSocket == null) {
		    FirstActivity.udpSocket = new DatagramSocket(35987);
		    // Kept locally so the error path can close this socket, and clear the shared field
		    // only if it still points to this socket.
		    scanSocket = FirstActivity.udpSocket;
		    FirstActivity.udpSocket.setBroadcast(true);
		    // Each receive gives up after 6 seconds without a packet, and that timeout is what
		    // ends a listening round.
		    FirstActivity.udpSocket.setSoTimeout(6000);

	            /* Broadcast first and then poll. */
		    byte[] sendData = replyMessage.getBytes();
		    DatagramPacket sendPacketBroadcast = new DatagramPacket(
			    sendData, sendData.length,
			    InetAddress.getByName(scanAddress), 23857);
		    FirstActivity.udpSocket.send(sendPacketBroadcast);
		    
		    new Thread() {
		    	public void run() {
		    	    byte[] sendData = replyMessage.getBytes();
		    			for (int i = 1; i < 255; i++) {
		    			    try {
		    					String targetIP = localIpBytes[0] + "."
		    					    + localIpBytes[1] + "."
		    					    + localIpBytes[2] + "." + i;
			    			    DatagramPacket sendPacket = new DatagramPacket(
			    				    sendData, sendData.length,
			    				    InetAddress.getByName(targetIP), 23857);
		    			    		
			    			    // Checked for each host because the shared socket can be closed
			    			    // and set to null while a sweep is still running.
			    			    if(FirstActivity.udpSocket!=null) {
			    			    	FirstActivity.udpSocket.send(sendPacket);
			    			    }
			    			    Log.d("ROBIN-1", "UDP packet send to " + targetIP
			    				    + ".");
		    				}
		    			    catch (IOException e) {
		    				e.printStackTrace();
		    			    }
		    			}
		        }
		    }.start();

			// recvBuf is 15000 bytes so replies with long peer lists fit.
		    byte[] recvBuf = new byte[15000];
		    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);

		    statusText = "Extender/Bridge not found using broadcast, using polling...";

		    // There are at most two listening rounds. Each round ends on a receive timeout, and if
		    // nothing has been found by then, a second sweep starts before the next round.
		    for (int j = 0; j < 2; j++) {

			Log.d("INFOR", "FFffFFff " + j);
			try {
			    // Exits only on cancellation or when receive throws. A reply that is not valid
			    // JSON, or that lacks CompanyID, ModelType or Peers, throws to the outer handler
			    // and aborts the whole scan.
			    while (!NetworkScanner.this.cancelled) {

				// Listen Broadcast packets first.
				FirstActivity.udpSocket.receive(packet); // Blocks till timeout.
				
				String senderAddress = packet.getAddress().getHostAddress();
				// getData returns the whole buffer, and trim removes the zero bytes that follow a
				// payload in an otherwise empty buffer.
				String message = new String(packet.getData()).trim();
				JSONObject jsonObject = new JSONObject(message);

				// With CompanyIden 0, only replies whose CompanyID is 002 or 999, in any case, are
				// accepted.
				if (CompanyIden == 0) {
				    if (jsonObject.getString("CompanyID").equalsIgnoreCase("002") || jsonObject.getString("CompanyID").equalsIgnoreCase("999")) {
						int peerModelType = jsonObject.getInt("ModelType");
						JSONArray peerArray = jsonObject.getJSONArray("Peers");

						// Add scanned peer address
						boolean peerAddressAlreadyInList = false;
						// Case-insensitive linear search, so a sender that was already added,
						// directly or from another device's peer list, is stored only once.
						for (int m = 0; m < peerAddresses.size(); m++) {
							if (peerAddresses.get(m).equalsIgnoreCase(senderAddress)) {
								peerAddressAlreadyInList = true;
							}
						}
						if (!peerAddressAlreadyInList) {
							peerAddresses.add(senderAddress);
							peerModelTypes.add("" + peerModelType);
						}

						// Add peer addresses of the scanned peer
						for (int k = 0; k < peerArray.length(); k++) {
							// Each listed peer's IP is added with its own ModelType unless it is
							// already present. For example, a reply from .20 that lists .21 and
							// .20 adds only .21 once .20 is stored.
							boolean peerArrayAddressAlreadyInList = false;
							for (int m = 0; m < peerAddresses.size(); m++) {
								if (peerAddresses.get(m).equalsIgnoreCase(peerArray.getJSONObject(k).getString("IP"))) {
									peerArrayAddressAlreadyInList = true;
								}
							}
							if (!peerArrayAddressAlreadyInList) {
								peerAddresses.add(peerArray.getJSONObject(k).getString("IP"));
							    peerModelTypes.add("" + peerArray.getJSONObject(k).getInt("ModelType"));
							}
						}
						statusText = "Extender/Bridge found when broadcasting!!!\nExtender IP address is: " + senderAddress;
						Log.d("Robin", "Extender/Bridge found when broadcasting!!!\nExtender IP address is: " + senderAddress);
						extenderFound = 1;
				    }
				}
				else if(CompanyIden==1) {
				    // With CompanyIden 1, replies with CompanyID 001, 002, 999 or 998 are
				    // accepted, and the handling matches the branch above.
				    if (jsonObject.getString("CompanyID").equalsIgnoreCase("001") || jsonObject.getString("CompanyID").equalsIgnoreCase("002") || jsonObject.getString("CompanyID").equalsIgnoreCase("999") || jsonObject.getString("CompanyID").equalsIgnoreCase("998")) {
						int peerModelType = jsonObject.getInt("ModelType");
						JSONArray peerArray = jsonObject.getJSONArray("Peers");

						// Add scanned peer address
						boolean peerAddressAlreadyInList = false;
						for (int m = 0; m < peerAddresses.size(); m++) {
							if (peerAddresses.get(m).equalsIgnoreCase(senderAddress)) {
								peerAddressAlreadyInList = true;
							}
						}
						if (!peerAddressAlreadyInList) {
							peerAddresses.add(senderAddress);
							peerModelTypes.add("" + peerModelType);
						}

						// Add peer addresses of the scanned peer
						for (int k = 0; k < peerArray.length(); k++) {
							boolean peerArrayAddressAlreadyInList = false;
							for (int m = 0; m < peerAddresses.size(); m++) {
								if (peerAddresses.get(m).equalsIgnoreCase(peerArray.getJSONObject(k).getString("IP"))) {
									peerArrayAddressAlreadyInList = true;
								}
							}
							if (!peerArrayAddressAlreadyInList) {
								peerAddresses.add(peerArray.getJSONObject(k).getString("IP"));
							    peerModelTypes.add("" + peerArray.getJSONObject(k).getInt("ModelType"));
							}
						}
						statusText = "Extender/Bridge found when broadcasting!!!\nExtender IP address is: " + senderAddress;
						Log.d("Robin", "Extender/Bridge found when broadcasting!!!\nExtender IP address is: " + senderAddress);
						extenderFound = 1;
				    }
				}
			    }
			}
			catch (SocketTimeoutException e) {

			    Log.d("Robin", "Extender found: " + extenderFound);
			    // If the round timed out with nothing found, another sweep starts and the next
			    // round listens for its replies.
			    if (extenderFound == 0) {
				    new Thread() {
				    	public void run() {
				    	    byte[] sendData = replyMessage.getBytes();
				    			for (int i = 1; i < 255; i++) {
				    			    try {
				    					String targetIP = localIpBytes[0] + "."
				    					    + localIpBytes[1] + "."
				    					    + localIpBytes[2] + "." + i;
					    			    DatagramPacket sendPacket = new DatagramPacket(
					    				    sendData, sendData.length,
					    				    InetAddress.getByName(targetIP), 23857);
				    			    		
					    			    if(FirstActivity.udpSocket!=null) {
					    			    	FirstActivity.udpSocket.send(sendPacket);
					    			    }
					    			    Log.d("ROBIN-1", "UDP packet send to " + targetIP
					    				    + ".");
				    				}
				    			    catch (IOException e) {
				    				e.printStackTrace();
				    			    }
				    			}
				        }
				    }.start();

				// Poll if not found yet.
			    }
			    else {
				// Setting j past the loop bound stops any further round once something has been
				// found.
				j = 3;

			    }
			}
			catch (IOException e) {
			    // stopScan closes the socket, so a blocked receive throws and lands here. The next
			    // round then does not receive, because the cancel flag is already set.
			    Log.d("Robin", "Scanning cancelled.");
			}
		    }

		    // Frees port 35987 so that a later scan can bind it again.
		    if (FirstActivity.udpSocket != null) {
			FirstActivity.udpSocket.close();
			FirstActivity.udpSocket = null;
		    }
		}
	    }
	    catch (Exception e) {
		e.printStackTrace();
		// Any failure, such as a bind error on port 35987, an unknown host or a malformed reply,
		// closes the socket this scan opened and reports cancelled as true.
		if (scanSocket != null) {
		    scanSocket.close();
		    if (FirstActivity.udpSocket == scanSocket) {
			FirstActivity.udpSocket = null;
		    }
		}
		cancelled = true;
	    }

	    // Delivers the lists one second after the scan ends, passing the shared lists themselves
	    // rather than copies.
	    handler.postDelayed(new Runnable() {

		@Override
		public void run() {
		    listener.onScanComplete(peerAddresses, peerModelTypes, cancelled);
		}
	    }, 1000);
	}
    }

    /**
     * The int from WifiInfo has the first octet in its low byte, so 0x0A01A8C0 decodes to
     * 192.168.1.10. The method returns the first non-null broadcast address of the interface that
     * owns this address, or null when there is none or the lookup fails.
     */
    private InetAddress getBroadcastAddress() throws UnknownHostException {
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int localIp = wifiInfo.getIpAddress();
		localIpBytes[0] = (localIp & 0xFF);
		localIpBytes[1] = ((localIp >> 8) & 0xFF);
		localIpBytes[2] = ((localIp >> 16) & 0xFF);
		localIpBytes[3] = ((localIp >> 24) & 0xFF);

		String localAddress = String.format("%d.%d.%d.%d", localIpBytes[0], localIpBytes[1], localIpBytes[2], localIpBytes[3]);
		Log.d("IP!!", localAddress);
		try {
	        NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(localAddress));
	        if (network != null) {
	            // Return the first broadcast address of the local interface
	            for (InterfaceAddress interfaceAddress : network.getInterfaceAddresses()) {
	                InetAddress broadcast = interfaceAddress.getBroadcast();
	                if (broadcast == null) {
	                    continue;
	                }
				return broadcast;

	            }        
	        }
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	
	}

    public void stopScan() {
	// The flag is set before the socket is closed, so the receive loop, once woken by the close,
	// sees the cancel and does not listen again.
	cancelled = true;
	if (FirstActivity.udpSocket != null) {
	    // CAN NO LONGER USE.
	    FirstActivity.udpSocket.close();
	    FirstActivity.udpSocket = null;
	}
    }
}
