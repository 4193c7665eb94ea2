/*
 * Shows a timed spinner and, when a Bluetooth adapter is present and enabled, runs a BLE scan
 * through BleManager, which reports back through this activity's BleScanCallback methods. onCreate
 * builds BleManager and calls initialize before startScan, and it sets a 15-second timeout that
 * stops the scan. One Handler drives both the spinner frames and that timeout. Each found device
 * with a non-null name is passed to connect, and the later GATT callbacks do nothing here. The
 * spinner moves on to ActivityNew3 once its frame counter passes 20, whatever the scan has
 * produced.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import java.util.List;

public class ActivityNew2_backup extends AppCompatActivity implements BleScanCallback {

    private Toolbar toolbar;
    /**
     * Created once in onCreate, with this activity as both the context and the scan callback.
     */
    BleManager bleManager = null;
    /**
     * Null on a device without Bluetooth, which is why onCreate checks it before scanning.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Runs both the spinner ticks and the scan timeout on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Holds the timeout task that startScanTimeout most recently built and posted.
     */
    Runnable scanTimeoutTask;

    ImageView spinnerView;
    /**
     * Counts spinner ticks; onCreate resets it to 0 and each tick adds one before choosing a
     * frame.
     */
    private int spinnerFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new2);

        spinnerView = (ImageView) findViewById(R.id.imageView_n201);
        toolbar = (Toolbar) findViewById(R.id.toolbar_n02);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if(bleManager == null){
            bleManager = new BleManager(this, this);
        }

        //scan only when bluetooth is available and on
        if(bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()){
                bleManager.initialize();
                // The timeout is posted before startScan, so the scan is bounded from the moment
                // it begins.
                startScanTimeout();
                bleManager.startScan();
            }
        }

        // The spinner runs even when the adapter is missing or off, so this screen advances
        // unless the user leaves it first.
        spinnerFrame = 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSpinner();
            }
        }, 95);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean superret;
        switch (item.getItemId()){
            case android.R.id.home:

                finish();
                superret = true;
                break;
            default:
                superret = super.onOptionsItemSelected(item);
        }
        return superret;
    }

    /**
     * Draws one frame, then either reposts itself 95 ms later or opens ActivityNew3. The counter
     * is raised first, so the first tick shows spinnerframe2 (1 % 8 = 1), and spinnerframe1 only
     * appears at counts 8 and 16.
     */
    private void animateSpinner(){

        // A frame still pending after the user left ends the spinner here.
        if(isFinishing()){
            return;
        }
        spinnerFrame ++;
        if(spinnerFrame % 8 == 0){
            spinnerView.setImageResource(R.drawable.spinnerframe1);
        }
        else if(spinnerFrame % 8 == 1){
            spinnerView.setImageResource(R.drawable.spinnerframe2);
        }
        else if(spinnerFrame % 8 == 2){
            spinnerView.setImageResource(R.drawable.spinnerframe3);
        }
        else if(spinnerFrame % 8 == 3){
            spinnerView.setImageResource(R.drawable.spinnerframe4);
        }
        else if(spinnerFrame % 8 == 4){
            spinnerView.setImageResource(R.drawable.spinnerframe5);
        }
        else if(spinnerFrame % 8 == 5){
            spinnerView.setImageResource(R.drawable.spinnerframe6);
        }
        else if(spinnerFrame % 8 == 6){
            spinnerView.setImageResource(R.drawable.spinnerframe7);
        }
        else {
            spinnerView.setImageResource(R.drawable.spinnerframe8);
        }

        //after 20 frames go to the next activity
        if(spinnerFrame > 20){

            // The first tick runs 95 ms after onCreate and each later tick 95 ms after the one
            // before, so the count reaches 21 on the 21st tick, about 1995 ms in. No further tick
            // is posted after that.
            Intent intent = new Intent(this, ActivityNew3.class);
            this.startActivity(intent);
        }
        else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateSpinner();
                }
            }, 95);
        }

    }

    /**
     * Posts a one-shot task that stops the scan after 15000 ms. The task logs its failure tag
     * whenever it fires, whether or not a device was found.
     */
    private void startScanTimeout() {

        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {

                if(bleManager != null){
                    bleManager.stopScan();
                    Log.d("Robin", "[BleScanningTimeout] fail");
                }
            }
        };

        handler.postDelayed(scanTimeoutTask, 15000);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {

        String devName = device.getName();
        if(devName != null){
            // Any device that reports a name is connected to by its address, and nameless devices
            // are ignored. Because onDeviceFound can fire many times, connect may be called for
            // several devices.
            bleManager.connect(device.getAddress());
        }
    }

    /**
     * This and the callbacks below are required by BleScanCallback and have empty bodies, so
     * connection, service and characteristic events have no effect on this screen.
     */
    @Override
    public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid, int status, byte[] value, String valueHex) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String uuid) {

    }

    @Override
    public void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi) {

    }
}
