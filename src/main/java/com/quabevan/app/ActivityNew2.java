/*
 * Runs the device-search step of a setup flow. It first picks a random host ID and UDID pair that
 * no unfinished entry in Recipe_all.json uses. It then animates a loading image every 95 ms and
 * starts a low-latency BLE scan three seconds after creation. The first named device whose name
 * contains "G8" or "P8" stops the scan and fills pairingInfo with its advertised string plus color
 * and battery suffixes. The animation tick is also the timeout: once tickCount passes 450 (or
 * jumps to 650 on a match), pairingInfo is parsed and passed with the device to ActivityNew3, or
 * the activity finishes with a toast.
 */
package com.quabevan.app;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNew2 extends AppCompatActivity {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private boolean keepScreenOn;
    ImageView loadingImage;
    Handler handler;
    /**
     * Counts 95 ms animation ticks; any value above 450 ends the search, which is why 600 and 650
     * are written elsewhere to force that branch.
     */
    private int tickCount;
    private Context appContext;
    private SharedPreferences preferences;
    private Toolbar toolbar;
    /**
     * Chosen in onCreate from 1 to 126; udid below is chosen from 1 to 30, and the pair must not
     * match an unfinished recipe entry.
     */
    private int hostId;
    private int udid;
    TextView statusText;
    TextView warningText;

    private String productName;
    /**
     * Holds the 22 decoded name characters followed by ",C:<color>,B:<percent>%";
     * advanceLoadingAnimation reads fields from fixed indices 2 to 21 of it.
     */
    private String pairingInfo;
    BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new2);
        loadingImage = (ImageView)findViewById(R.id.imageView_n201);
        toolbar = (Toolbar)findViewById(R.id.toolbar_n02);
        statusText = (TextView)findViewById(R.id.textView_actn2_1);
        warningText = (TextView)findViewById(R.id.textView_actn2_2);
        handler = new Handler();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        appContext = getApplicationContext();

        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // With no stored value the screen is kept on.
        keepScreenOn = preferences.getBoolean("screenOnDuringCook", true);

        if(keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        productName = getResources().getString(R.string.PS800Name);

        statusText.setText("Searching for your " + productName + "!");
        warningText.setText("Do not remove the " + productName + " from" +
                "\nthe charger until told to do so at the" +
                "\nend of the setup.");

        // The scan callback that setScanning registers with leScanner; each advertisement it
        // accepts ends the search.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();

                // At least 13 bytes are needed because the color byte is read from index 12.
                if(result.getScanRecord() == null || result.getScanRecord().getBytes() == null
                        || result.getScanRecord().getBytes().length < 13) {
                    return;
                }

                // copyOfRange pads with zero bytes past the record's end, so byteName is always 22
                // bytes. byteColor is record byte 12, the same as byteName[7]. byteBattery is
                // byteName[19..21], which is record bytes 24 to 26.
                byte[] byteName = Arrays.copyOfRange(result.getScanRecord().getBytes(), 5, 27);
                byte[] byteColor = Arrays.copyOfRange(result.getScanRecord().getBytes(), 12, 13);
                byte[] byteBattery = Arrays.copyOfRange(byteName, 19, 22);
                String nameScanned;
                String colorScanned;
                String batteryScanned;

                // UTF-8 is a charset every Java platform must support, so the fallback strings
                // below only matter if that decoding throws.
                try {
                    nameScanned = new String(byteName, "UTF-8");
                    colorScanned = new String(byteColor, "UTF-8");
                    batteryScanned = decodeBatteryInfo(byteBattery, byteColor);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    nameScanned = "UnSupported GrillProbe Name.";
                    colorScanned = "nSupported Color Code.";
                    batteryScanned = "UnSupported Battery Info.";
                }

                Log.d("SETUP-1", "getName: " + device.getName() + ", scanned name: " +
                        nameScanned);

                // A device with no advertised name is never accepted, even if its scanned bytes
                // contain "G8" or "P8". Both branches store the same data.
                if(device.getName() != null) {
                    if(nameScanned.contains("G8") || device.getName().contains("G8")) {
                        // Stopping the scan first keeps later advertisements from overwriting
                        // pairingInfo and selectedDevice.
                        setScanning(false);
                        pairingInfo = nameScanned + ",C:" + colorScanned + ",B:" +
                                batteryScanned + "%";
                        selectedDevice = device;
                        deviceFound = true;
                        // 650 exceeds the 450 limit, so the next animation tick parses pairingInfo
                        // instead of waiting for the timeout.
                        tickCount = 650;
                    } else if(nameScanned.contains("P8") || device.getName().contains("P8")) {
                        setScanning(false);
                        pairingInfo = nameScanned + ",C:" + colorScanned + ",B:" +
                                batteryScanned + "%";
                        selectedDevice = device;
                        deviceFound = true;
                        tickCount = 650;
                    }
                }
            }

        };

        // Decodes a raw scan record byte array with the same offsets and the same G8/P8 match rule
        // as scanCallback.
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                if(scanRecord == null || scanRecord.length < 13) {
                    return;
                }

                byte[] byteName = Arrays.copyOfRange(scanRecord, 5, 27);
                byte[] byteColor = Arrays.copyOfRange(scanRecord, 12, 13);
                byte[] byteBattery = Arrays.copyOfRange(byteName, 19, 22);
                String nameScanned;
                String colorScanned;
                String batteryScanned;

                try {
                    nameScanned = new String(byteName, "UTF-8");
                    colorScanned = new String(byteColor, "UTF-8");
                    batteryScanned = decodeBatteryInfo(byteBattery, byteColor);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    nameScanned = "UnSupported GrillProbe Name.";
                    colorScanned = "nSupported Color Code.";
                    batteryScanned = "UnSupported Battery Info.";
                }

                Log.d("SETUP-1", "getName: " + device.getName() + ", scanned name: " +
                        nameScanned);

                if(device.getName() != null) {
                    if(nameScanned.contains("G8") || device.getName().contains("G8")) {
                        setScanning(false);
                        pairingInfo = nameScanned + ",C:" + colorScanned + ",B:" +
                                batteryScanned + "%";
                        selectedDevice = device;
                        deviceFound = true;
                        tickCount = 650;
                    } else if(nameScanned.contains("P8") || device.getName().contains("P8")) {
                        setScanning(false);
                        pairingInfo = nameScanned + ",C:" + colorScanned + ",B:" +
                                batteryScanned + "%";
                        selectedDevice = device;
                        deviceFound = true;
                        tickCount = 650;
                    }
                }
            }


        };


        // Reset before any scan can start; only a callback match or service discovery sets it back
        // to true.
        deviceFound = false;

        Random randomNum = new Random();
        // nextInt(126) + 1 yields 1 to 126, and nextInt(30) + 1 below yields 1 to 30, so zero is
        // never picked.
        hostId = randomNum.nextInt(126)+1;
        udid = randomNum.nextInt(30)+1;
        boolean stop = false;

        // Draws new pairs until isHostIdUnused accepts one. That method returns true on any file
        // or JSON error, so a missing file ends the loop at once.
        while(!stop) {
            stop = isHostIdUnused(hostId, udid);
            if(!stop) {
                Log.d("SETUP-1", "Invalid hostID and UDID! Generate a new one.");
                hostId = randomNum.nextInt(126)+1;
                udid = randomNum.nextInt(30)+1;
            }
        }

        if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing adapter sets bluetoothUnavailable so onDestroy skips stopping a scan that
            // never existed.
            bluetoothA = bluetoothManager.getAdapter();
            if(bluetoothA == null) {
                Toast.makeText(this, "Bluetooth is not supported!",
                        Toast.LENGTH_SHORT).show();
                bluetoothUnavailable = true;
                finish();
                return;
            }
            // Can be null when Bluetooth is off; setScanning then does nothing, and the search
            // times out.
            leScanner = bluetoothA.getBluetoothLeScanner();

            // First animation tick; each tick reposts itself until the limit is passed.
            handler.postDelayed(new Runnable() {
                public void run() {
                    advanceLoadingAnimation();
                }
            }, 95);

            // The scan starts three seconds in, so the loading animation is already running when
            // results begin to arrive.
            handler.postDelayed(new Runnable() {
                public void run() {
                    setScanning(true);
                }
            }, 3000);

        } else {
            Toast.makeText(this, "BLE is not supported!",
                    Toast.LENGTH_SHORT).show();
            bluetoothUnavailable = true;
            finish();
        }

        // Both posts above are delayed, so this reset happens before the first tick increments the
        // counter.
        tickCount = 0;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending animation ticks and scan restarts so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if(!bluetoothUnavailable) {
            setScanning(false);
        }
        // Pushes the counter past the 450 limit.
        tickCount = 600;
        bluetoothA = null;
        leScanner = null;
    }

    private void advanceLoadingAnimation() {

        // Increments before taking the modulo, so the first tick shows frame 02 and frame 01
        // appears on ticks 8, 16 and so on.
        int newNum = ++tickCount % 8;

        if(newNum == 0) {
            loadingImage.setImageResource(R.drawable.loading_circle_01);
        } else if(newNum == 1) {
            loadingImage.setImageResource(R.drawable.loading_circle_02);
        } else if(newNum == 2) {
            loadingImage.setImageResource(R.drawable.loading_circle_03);
        } else if(newNum == 3) {
            loadingImage.setImageResource(R.drawable.loading_circle_04);
        } else if(newNum == 4) {
            loadingImage.setImageResource(R.drawable.loading_circle_05);
        } else if(newNum == 5) {
            loadingImage.setImageResource(R.drawable.loading_circle_06);
        } else if(newNum == 6) {
            loadingImage.setImageResource(R.drawable.loading_circle_07);
        } else {
            loadingImage.setImageResource(R.drawable.loading_circle_08);
        }

        // About 451 ticks of at least 95 ms each, roughly 43 s after creation, unless a match has
        // already set the counter to 650.
        if(tickCount > 450) {

            setScanning(false);

            // 22 characters are needed because fields are read up to index 21. The decoded 22-byte
            // name alone meets this when its bytes are single-byte characters.
            if (deviceFound && pairingInfo != null && pairingInfo.length() >= 22) {

                double batteryVo=0.0;
                int p8ModelType = 0;
                int p8BattType = 0;
                int colorCode = 0;
                String MeatProbeMac = "";
                int initInternal = 0;
                int initAmbient;

                //get firmware version, 1 if it cannot be parsed
                int P8FirmwareVer = 1;

                //get the CA break points
                int ca1 = pairingInfo.charAt(8);
                // These break points, with ca1 above, are the raw character codes of indices 8 to
                // 11, not digit values: a '7' at index 9 gives ca2 = 55.
                int ca2 = pairingInfo.charAt(9);
                int ca3 = pairingInfo.charAt(10);
                int ca4 = pairingInfo.charAt(11);

                // Fixed layout: index 2 model, 3 battery type, 4–5 internal temperature, 6 ambient
                // offset, 7 color, 12–18 probe MAC, 19–21 voltage. A non-digit in any parsed field
                // finishes the activity without moving on.
                try{
                    //parse PS800 model type
                    p8ModelType = Integer.parseInt(pairingInfo.substring(2,3));

                    //parse PS800 battery type
                    p8BattType = Integer.parseInt(pairingInfo.substring(3,4));

                    //parse PS800 color code
                    colorCode = Integer.parseInt(pairingInfo.substring(7,8));

                    //get PS800 Mac Address
                    MeatProbeMac = pairingInfo.substring(12,19);

                    //get its battery voltage
                    String batteryVoltage = pairingInfo.substring(19,22);
                    // For example, "C15" gives 4.2 + 0.01 + 0.005 = 4.215 V.
                    batteryVo = parseBatteryVoltage(batteryVoltage);

                    //parse initial internal temperature
                    initInternal = Integer.parseInt(pairingInfo.substring(4,6));
                    // Ambient is internal plus the decoded offset character; for example "25"
                    // followed by 'c' gives 25 + 44 = 69.
                    initAmbient = initInternal + charToValue(pairingInfo.charAt(6));
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    finish();
                    initAmbient = 0;
                    return;
                }

                // Index 21 is also the last voltage character. A digit gives 0 to 9, 'A' to 'F'
                // give 10 to 15, and anything else keeps the default of 1.
                try{
                    P8FirmwareVer = Integer.parseInt(pairingInfo.substring(21,22));
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    if(pairingInfo.charAt(21)=='A'){
                        P8FirmwareVer = 10;
                    }else if(pairingInfo.charAt(21)=='B'){
                        P8FirmwareVer = 11;
                    }else if(pairingInfo.charAt(21)=='C'){
                        P8FirmwareVer = 12;
                    }else if(pairingInfo.charAt(21)=='D'){
                        P8FirmwareVer = 13;
                    }else if(pairingInfo.charAt(21)=='E'){
                        P8FirmwareVer = 14;
                    }else if(pairingInfo.charAt(21)=='F'){
                        P8FirmwareVer = 15;
                    }

                }

                // The keys below are the names ActivityNew3 must read them under.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("hostid", hostId);
                bundle.putInt("udid", udid);

                bundle.putInt("p8ModelType", p8ModelType);
                bundle.putInt("p8BattType", p8BattType);
                bundle.putInt("colorCode", colorCode);

                bundle.putInt("initInternal", initInternal);
                bundle.putInt("initAmbient", initAmbient);

                bundle.putInt("ca1", ca1);
                bundle.putInt("ca2", ca2);
                bundle.putInt("ca3", ca3);
                bundle.putInt("ca4", ca4);

                bundle.putInt("P8FirmwareVersion", P8FirmwareVer);
                bundle.putDouble("BatteryVol", batteryVo);
                bundle.putString("MeatProbeMac", MeatProbeMac);

                // BluetoothDevice is Parcelable, so the matched device travels in the bundle
                // itself.
                bundle.putParcelable("SelectedBtDevice", selectedDevice);

                intent.setClass(this, ActivityNew3.class);
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            } else {

                // Reached after the timeout with no match, or when pairingInfo is shorter than 22
                // characters.
                Toast.makeText(this, productName + " not detected. Please try again.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {

            // Below the limit the tick reschedules itself, which keeps both the animation and the
            // timeout running.
            handler.postDelayed(new Runnable() {
                public void run() {
                    advanceLoadingAnimation();
                }
            }, 95);
        }

    }

    /**
     * Digits map to 0–9 and uppercase letters to 10–35. A lowercase letter maps to 38 plus three
     * per step: 'a' is 38, 'b' is 41, 'z' is 113. Any other character maps to 0.
     */
    private int charToValue(char ch) {
        int Value = 0;
        if( ch >= '0' && ch <= '9'){
            Value = (int) (ch - '0');
        }else if ( ch >= 'A' && ch <= 'Z'){
            Value = (int) (ch + 10 - 'A');
        }else if ( ch >= 'a' && ch <= 'z'){
            Value = (int) (((ch - 'a')*3) + 38);//3x is the scaling factor
        }
        return Value;
    }

    /**
     * Expects at least three characters; the caller passes the 3-character substring(19,22). The
     * first character gives volts, the second hundredths and the third thousandths.
     */
    private double parseBatteryVoltage(String batteryVoltage){
        double cal1 = 0.0;
        double cal2 = 0.0;
        double cal3 = 0.0;
        double calculatedVoltage = 0.0;

        switch(batteryVoltage.charAt(0)){
            case '0':cal1 = 3.0;break;  /** 3.0V **/
            case '1':cal1 = 3.1;break;
            case '2':cal1 = 3.2;break;
            case '3':cal1 = 3.3;break;
            case '4':cal1 = 3.4;break;
            case '5':cal1 = 3.5;break;
            case '6':cal1 = 3.6;break;
            case '7':cal1 = 3.7;break;
            case '8':cal1 = 3.8;break;
            case '9':cal1 = 3.9;break;
            case 'A':cal1 = 4.0;break; /** 4.0V **/
            case 'B':cal1 = 4.1;break;
            case 'C':cal1 = 4.2;break;
            case 'D':cal1 = 4.3;break;
            case 'E':cal1 = 4.4;break;
            case 'F':cal1 = 4.5;break;

            // 'M' and 'N' extend the first-character scale below 3.0 V.
            case 'M':cal1 = 2.8;break;
            case 'N':cal1 = 2.9;break; /** 2.9V **/

            // An unknown first character contributes 0 V, so only the hundredths and thousandths
            // remain.
            default: cal1 = 0.0; break;
        }

        switch(batteryVoltage.charAt(1)){
            case '0':               break;
            case '1':cal2 = 0.01;   break;
            case '2':cal2 = 0.02;   break;
            case '3':cal2 = 0.03;   break;
            case '4':cal2 = 0.04;   break;
            case '5':cal2 = 0.05;   break;
            case '6':cal2 = 0.06;   break;
            case '7':cal2 = 0.07;   break;
            case '8':cal2 = 0.08;   break;
            case '9':cal2 = 0.09;   break;

            default: cal2 = 0.0;    break;
        }

        switch(batteryVoltage.charAt(2)){
            case '0':               break;
            case '1':cal3 = 0.001;  break;
            case '2':cal3 = 0.002;  break;
            case '3':cal3 = 0.003;  break;
            case '4':cal3 = 0.004;  break;
            case '5':cal3 = 0.005;  break;
            case '6':cal3 = 0.006;  break;
            case '7':cal3 = 0.007;  break;
            case '8':cal3 = 0.008;  break;
            case '9':cal3 = 0.009;  break;

            default: cal3 = 0.0;    break;
        }

        calculatedVoltage = cal1 + cal2 + cal3;

        return calculatedVoltage;
    }

    /**
     * Returns false only when an entry in the "Recipe" array has EndOfCooking 0 and both HostID
     * and UDID equal to the arguments. A missing file, unreadable JSON or an entry lacking any of
     * those keys leaves the result true.
     */
    private boolean isHostIdUnused(int id, int udid) {

        boolean IsIt = true;

        File sdCard = appContext.getExternalFilesDir(null);

        File file = new File(sdCard, "Recipe_all.json");

        // A missing file has length 0; FileInputStream then throws FileNotFoundException, which is
        // logged below.
        byte[] buffer = new byte[(int) file.length()];

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);

            //read from the file and close the stream
            fis.read(buffer);
            fis.close();

            // Decoded with the platform default charset.
            String jSon = new String(buffer);
            JSONObject jObject = new JSONObject(jSon);
            JSONArray json_Array = jObject.getJSONArray("Recipe");

            for (int i = 0; i < json_Array.length(); i++) {
                JSONObject jsonObj = json_Array.getJSONObject(i);

                if (jsonObj.getInt("EndOfCooking") == 0 && jsonObj.getInt("HostID") == id
                        && jsonObj.getInt("UDID") == udid) {
                    IsIt = false;
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException evt) {
            evt.printStackTrace();
            Log.d("SETUP-1", "Recipe_all.json not found.");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return IsIt;

    }

    /**
     * Turns three ASCII voltage bytes into a battery percentage string. It applies correctVoltage
     * only when the color byte is a digit. Example: "C15" reads 4.215 V, is corrected to about
     * 4.134 V, and becomes "93".
     */
    private String decodeBatteryInfo(byte[] byteBattery, byte[] byteColor) {
        // Always replaced before returning.
        String info = "55";
        double cal1 = 0.0;
        double cal2 = 0.0;
        double cal3 = 0.0;
        double rawVoltage = 0.0;
        double correctedVoltage = 0.0;
        char temp = '9';

        // Each byte is cast to char, so only ASCII digits and uppercase letters match a case;
        // anything else, including zero padding, adds nothing.
        switch((char) byteBattery[0]) {
            case '0': cal1 = 3.0; break;
            case '1': cal1 = 3.1; break;
            case '2': cal1 = 3.2; break;
            case '3': cal1 = 3.3; break;
            case '4': cal1 = 3.4; break;
            case '5': cal1 = 3.5; break;
            case '6': cal1 = 3.6; break;
            case '7': cal1 = 3.7; break;
            case '8': cal1 = 3.8; break;
            case '9': cal1 = 3.9; break;
            case 'A': cal1 = 4.0; break;
            case 'B': cal1 = 4.1; break;
            case 'C': cal1 = 4.2; break;
            case 'D': cal1 = 4.3; break;
            case 'E': cal1 = 4.4; break;
            case 'F': cal1 = 4.5; break;

            case 'M': cal1 = 2.8; break;
            case 'N': cal1 = 2.9; break;

            default: cal1 = 0.0; break;
        }

        switch((char) byteBattery[1]) {
            case '0': break;
            case '1': cal2 = 0.01; break;
            case '2': cal2 = 0.02; break;
            case '3': cal2 = 0.03; break;
            case '4': cal2 = 0.04; break;
            case '5': cal2 = 0.05; break;
            case '6': cal2 = 0.06; break;
            case '7': cal2 = 0.07; break;
            case '8': cal2 = 0.08; break;
            case '9': cal2 = 0.09; break;

            default: cal2 = 0.0; break;
        }

        switch((char) byteBattery[2]) {
            case '0': break;
            case '1': cal3 = 0.001; break;
            case '2': cal3 = 0.002; break;
            case '3': cal3 = 0.003; break;
            case '4': cal3 = 0.004; break;
            case '5': cal3 = 0.005; break;
            case '6': cal3 = 0.006; break;
            case '7': cal3 = 0.007; break;
            case '8': cal3 = 0.008; break;
            case '9': cal3 = 0.009; break;

            default: cal3 = 0.0; break;
        }

        rawVoltage = cal1 + cal2 + cal3;

        Log.d("BATTERY", "Raw voltage in pairing mode: " + rawVoltage + " V.");

        // a numeric color code means the reported voltage needs correcting
        temp = (char) byteColor[0];
        // A color byte outside '0' to '9' keeps the raw reading.
        if(temp > '9' || temp < '0') {
            correctedVoltage = rawVoltage;
        } else {
            correctedVoltage = correctVoltage(rawVoltage);
        }

        // Always the decimal form of an int from 1 to 100.
        info = String.format("%d", voltageToPercent(correctedVoltage));

        return info;
    }

    /**
     * Piecewise-linear lookup from volts to percent between the listed break points. For example,
     * 3.75 V gives 25 + 25 × 0.077 / 0.146 ≈ 38.18, which truncates to 38. The result is 100 at or
     * above 4.2 V.
     */
    private int voltageToPercent(double voltage) {

        int percentValue = 0;

        if(voltage >= 4.200) {
            percentValue = 100;
        } else if(voltage >= 4.096) {
            percentValue = (int)(90.0 + 10.0 * (voltage - 4.096) / (4.200 - 4.096));
        } else if(voltage >= 3.903) {
            percentValue = (int)(65.0 + 25.0 * (voltage - 3.903) / (4.096 - 3.903));
        } else if(voltage >= 3.819) {
            percentValue = (int)(50.0 + 15.0 * (voltage - 3.819) / (3.903 - 3.819));
        } else if(voltage >= 3.673) {
            percentValue = (int)(25.0 + 25.0 * (voltage - 3.673) / (3.819 - 3.673));
        } else if(voltage >= 3.634) {
            percentValue = (int)(15.0 + 10.0 * (voltage - 3.634) / (3.673 - 3.634));
        } else if(voltage >= 3.580) {
            percentValue = (int)(10.0 + 5.0 * (voltage - 3.580) / (3.634 - 3.580));
        } else if(voltage >= 3.457) {
            percentValue = (int)(5.0 + 5.0 * (voltage - 3.457) / (3.580 - 3.457));
        } else if(voltage >= 3.310) {
            percentValue = (int)(5.0 * (voltage - 3.310) / (3.457 - 3.310));
        }

        // Readings below 3.310 V, including the 0 V of an unrecognised byte, come out as 1%, never
        // 0%.
        if(percentValue < 1) {
            percentValue = 1;
        }

        return percentValue;

    }

    /**
     * Maps a raw reading onto a corrected scale with linear segments. Each long constant equals
     * the gap between neighbouring output points (for example 4.230 − 4.200 = 0.03), so the curve
     * has no jumps. For example, 4.215 maps to 4.096 + 0.074 × 0.027 / 0.053 ≈ 4.134.
     */
    private double correctVoltage(double voltage) {

        double cVoltage = 0.0;

        if(voltage >= 4.267) {
            cVoltage = 4.230;
        } else if(voltage >= 4.256) {
            cVoltage = 4.200 + 0.03000000000000025 * (voltage - 4.256) / (4.267 - 4.256);
        } else if(voltage >= 4.241) {
            cVoltage = 4.170 + 0.03000000000000025 * (voltage - 4.241) / (4.256 - 4.241);
        } else if(voltage >= 4.188) {
            cVoltage = 4.096 + 0.07399999999999984 * (voltage - 4.188) / (4.241 - 4.188);
        } else if(voltage >= 4.020) {
            cVoltage = 3.906 + 0.18999999999999995 * (voltage - 4.020) / (4.188 - 4.020);
        } else if(voltage >= 3.995) {
            cVoltage = 3.877 + 0.02900000000000036 * (voltage - 3.995) / (4.020 - 3.995);
        } else if(voltage >= 3.957) {
            cVoltage = 3.819 + 0.05799999999999983 * (voltage - 3.957) / (3.995 - 3.957);
        } else if(voltage >= 3.877) {
            cVoltage = 3.684 + 0.1349999999999998 * (voltage - 3.877) / (3.957 - 3.877);
        } else if(voltage >= 3.515) {
            // Every raw reading below 3.515 V maps to the lowest corrected point.
            cVoltage = 2.920 + 0.7640000000000002 * (voltage - 3.515) / (3.877 - 3.515);
        } else {
            cVoltage = 2.920;
        }

        return cVoltage;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // The toolbar's up arrow stops the scan and leaves, just as the timeout path would.
            case android.R.id.home:
                setScanning(false);

                // Pushes the counter past the 450 limit.
                tickCount = 600;
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set when the device lacks BLE or an adapter, so onDestroy skips stopping a scan.
     */
    private boolean bluetoothUnavailable = false;
    private BluetoothAdapter bluetoothA;
    private BluetoothGatt gatt;
    private final long timeoutMillis = 40000;
    /**
     * Starts or stops the API 21 scanner with scanCallback; with a null leScanner both requests
     * are ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setScanning(boolean enable) {

        if (leScanner != null) {
            if (enable) {

                // An empty filter list asks for every advertisement, so the G8/P8 check in
                // scanCallback does all the selecting.
                ArrayList<ScanFilter> filters = new ArrayList<>();
                // Start scan
                try {
                    Log.d("SETUP", "Before start le scan.");
                    // Low-latency mode with a report delay of 0 delivers each result as it arrives
                    // instead of in batches.
                    leScanner.startScan(filters,
                            new ScanSettings.Builder().
                                    setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
                                    setReportDelay(0)
                                    .build(), scanCallback);
                    Log.d("SETUP", "After start le scan.");
                } catch (IllegalStateException ignored) {
                    ignored.printStackTrace();
                }

                // Restart the scan after 3.5 seconds on platforms without a limit on scan starts
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Each restart calls setScanning(true), which posts the next restart, so the
                    // cycle repeats every 3.5 s until onDestroy removes pending callbacks.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setScanning(false);
                            setScanning(true);
                        }
                    }, 3500);
                }


            } else {



                try {
                    Log.d("SETUP", "Before stop le scan.");
                    // Stopping first and then flushing clears results that are still queued for
                    // this callback.
                    leScanner.stopScan(scanCallback);
                    leScanner.flushPendingScanResults(scanCallback);
                    Log.d("SETUP", "after stop le scan.");
                } catch (IllegalStateException ignored) {
                    ignored.printStackTrace();
                }
            }
        }

    }


    /**
     * All four UUID constants hold the same value.
     */
    public static final UUID serviceUuid = UUID.fromString("11223344-5566-7788-9900-112233445566");
    public static final UUID notifyUuid = UUID.fromString("11223344-5566-7788-9900-112233445566");
    public static final UUID writeUuid = UUID.fromString("11223344-5566-7788-9900-112233445566");
    public static final UUID descriptorUuid = UUID.fromString("11223344-5566-7788-9900-112233445566");
    /**
     * Filled by onServicesDiscovered from the connection held in gatt.
     */
    private List<BluetoothGattService> services = null;
    private BluetoothGattService service = null;
    private BluetoothGattCharacteristic characteristic = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    boolean connectionReady = false;

    private boolean deviceFound = false;


    /**
     * Handles GATT events for the connection stored in the gatt field. A connection triggers
     * service discovery; finding a characteristic ends the search the same way a scan match does.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
            if (newState == 2) {
                Log.d("SETUP", "Connected to GATT server."); //connected
                // Discovery runs asynchronously; its result arrives in onServicesDiscovered, and
                // only the request's boolean is logged here.
                Log.d("SETUP", "Attempting to start service discovery:" + ActivityNew2.this.gatt.discoverServices());
            } else if (newState == 0) {
                Log.i("SETUP", "Disconnected from GATT server."); //disconnected

                // Closing on disconnect releases the client for this connection.
                ActivityNew2.this.gatt.close();

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(ActivityNew2.this.gatt != null) {
                services = ActivityNew2.this.gatt.getServices();

                // Takes the third discovered service, and below the first characteristic of that
                // service.
                service = services.get(2);

                Log.d("SETUP", "In Get Services.");

                if (service != null) {
                    List<BluetoothGattCharacteristic> cs =
                            service.getCharacteristics();
                    characteristic = cs.get(0);
                    if (characteristic != null) {

                        // Setting 650 makes the next animation tick leave the search, as in the
                        // scan callbacks.
                        deviceFound = true;
                        tickCount = 650;

                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gattC,
                                          BluetoothGattCharacteristic ch, int status) {
            // Describes the device, service and characteristic for both log lines below.
            String s = "\nDevice: " + gattC.getDevice().getName() +
                    "\nService: " + ch.getService().getUuid().toString() +
                    "\nCharacteristic: " + ch.getUuid().toString();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("SETUP", "Write characteristic success. " + s);

                // gatt here is the activity field, because this method's parameter is named gattC;
                // a successful write ends that connection.
                if(gatt != null) {
                    gatt.disconnect();
                }

            } else {
                Log.d("SETUP", "Write characteristic fail. " + s);
            }
        }
    };



}
