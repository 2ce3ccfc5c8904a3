/*
 * Wraps Android BLE for talking to a lock. initBle looks up the system Bluetooth adapter, and
 * scanLeLock runs a timed LE scan whose callback keeps the last in-range named device and reports
 * it to OnScanListener. connectBLE then opens or reuses a GATT connection, and mGattCallback moves
 * through connect, service discovery and data events, passing each stage to the matching listener
 * interface. initBle must succeed before the other calls, because btAdapter is only set there and
 * isEnabled and scanLeLock use it directly. The scan state is mirrored into MainActivity.scanning,
 * and every connection-state change writes MainActivity.commState.
 */
package com.cyrazo.mobilekey.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.evdatix.obj.ByteUtil;
import com.evdatix.obj.ConstUtil;
import com.evdatix.obj.Debug;
import com.evdatix.xeederbluelock.MainActivity;

import java.util.UUID;

public class BLELock {
	private static final String TAG = "BLELock";
	
	/**
	 * This field is static, yet each constructor call replaces it, so all instances log through
	 * the Debug created most recently.
	 */
	private static Debug debug;
	
    private Context context;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice btDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * This is the scan time in milliseconds: scanLeLock(true) schedules its own stop this long
     * after it starts.
     */
    private final long SCAN_PERIOD = 10000; // 10sec
    /**
     * This is the lower RSSI bound in dBm for accepting a scanned device. For example, -95 is
     * rejected and -60 is accepted.
     */
    private final int  Min_Singal_Strength = -90;
    /**
     * UUID_Server names the GATT service, and UUID_KEY_DATA names the characteristic inside it;
     * getLockCharacteristic uses both to find the lock's data channel.
     */
    public static final String UUID_Server = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public interface OnScanListener {
    	public void onScan(BluetoothDevice device, int rssi);
    }
    private OnScanListener mOnScanListener;
    /**
     * Each listener has a single slot, so a later setter call replaces the earlier listener.
     */
    public void setOnScanListener(OnScanListener onScanListener) {
    	mOnScanListener = onScanListener;
    }
    
    public interface OnConnectListener {
    	public void onConnect(BluetoothGatt gatt);
    }
    private OnConnectListener mOnConnectListener;
    public void setOnConnectListener(OnConnectListener onConnectListener) {
    	mOnConnectListener = onConnectListener;
    }
    
    public interface OnServiceDiscoverListener {
    	public void onServiceDiscover(BluetoothGatt gatt);
    }
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    public void setOnServiceDiscoverListener(OnServiceDiscoverListener onServiceDiscoverListener) {
    	mOnServiceDiscoverListener = onServiceDiscoverListener;
    }
    
    public interface OnDataAvailableListener {
        public void onCharacteristicReceive(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        public void onCharacteristicSend(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }
    private OnDataAvailableListener mOnDataAvailableListener;
    public void setOnDataAvailableListener(OnDataAvailableListener onDataAvailableListener) {
    	mOnDataAvailableListener = onDataAvailableListener;
    }
    
    public interface OnDisconnectListener {
        public void onDisconnect(BluetoothGatt gatt);
    }
    private OnDisconnectListener mOnDisconnectListener;
    public void setOnDisconnectListener(OnDisconnectListener onDisconnectListener) {
    	mOnDisconnectListener = onDisconnectListener;
    }
    
    /**
     * The adapter is not looked up here; it stays null until initBle succeeds.
     */
    public BLELock(Context context) {
        this.context = context;
        debug = new Debug();
    }
    
    /**
     * Returns the checkBleFeature result. After false, btAdapter may still be null, so the
     * adapter-based calls must not be used.
     */
    public boolean initBle() {
        if (!checkBleFeature()) {
        	return false;
        }
        return true;
    }
    
    public boolean isEnabled() {
    	return btAdapter.isEnabled();
    }

    /**
     * Fails in three ways, each logged: the device lacks FEATURE_BLUETOOTH_LE, the adapter is
     * null, or any exception is thrown while looking it up. The log line blames an Android version
     * below 4.3 for that last case.
     */
    private boolean checkBleFeature() {
        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                debug.logD(TAG, "不支持BLE");
                return false;
            }
            final BluetoothManager btManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            // BluetoothAdapter为系统蓝牙适配器 并获取到本机BLE蓝牙适配权
            btAdapter = btManager.getAdapter();
            
            if (btAdapter == null) {
                debug.logD(TAG, "设备不支持蓝牙");
                return false;
            }
        } catch (Exception e) {
            debug.logD(TAG, "Android版本低于4.3，BLE不被支持！");
            return false;
        }
        
        return true;
    }
  
    /**
     * A device with a null name is only logged and never reported. A named device that passes the
     * RSSI check overwrites btDevice, so getBleDeviceName and getBleDeviceAddr reflect the last
     * accepted device. setOnScanListener must be called before a scan, because the listener is
     * invoked without a null check.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =  
            new BluetoothAdapter.LeScanCallback()  {
        @Override  
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        	String dID = device.getAddress();
        	String dName = device.getName();
        	if (dName == null) {
        		debug.logD("======", "扫描结果：无");
        	} else {
        		String debugStr = "设备名称：" + dName + "\n    设备地址：" + dID + "\n    广播数据：" + ByteUtil.bytes2HexStr(scanRecord);
	        	debug.logD("扫描结果->", debugStr);
	            // 判断RSSI是否在通讯范围
	        	if (rssi < Min_Singal_Strength || rssi > 0) {
	        		debug.logD(TAG, "BLE设备不在通讯范围内");
	        	} else {	        		
		            btDevice = device;
		            mOnScanListener.onScan(device, rssi);
	        	}
        	}
        }  
    };  
    
    /**
     * new Handler() binds to the calling thread's Looper, so this method needs a thread that has
     * one, such as the main thread. That Handler runs the delayed stop after SCAN_PERIOD and then
     * clears MainActivity.scanning.
     */
    public void scanLeLock(boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    btAdapter.stopLeScan(mLeScanCallback);
                    MainActivity.scanning = false;
                }
            }, SCAN_PERIOD);
            
            debug.logD("=====", "开始扫描BLE设备");
            btAdapter.startLeScan(mLeScanCallback);
            MainActivity.scanning = true;
        } else {
        	debug.logD("======", "停止扫描BLE设备");
            btAdapter.stopLeScan(mLeScanCallback);
            MainActivity.scanning = false;
        }
    }
    
    /**
     * Returns an empty string when no device has been accepted yet or when its name is null.
     */
    public String getBleDeviceName() {
    	return btDevice != null && btDevice.getName() != null ? btDevice.getName() : "";
    }
    
    public String getBleDeviceAddr() {
    	return btDevice != null ? btDevice.getAddress() : "";
    }
    
    /**
     * Returns false for a null adapter or address, or when reconnecting fails. A new connectGatt
     * request leaves ret true, and the real outcome arrives later in mGattCallback. When
     * mBluetoothGatt already exists, it is reconnected whatever btAddr is, so the address only
     * matters for a first connection. getRemoteDevice throws IllegalArgumentException for a
     * malformed MAC string.
     */
    public boolean connectBLE(String btAddr) {
    	boolean ret = true;
        if (btAdapter == null || btAddr == null) {
        	debug.logD(TAG, "BluetoothAdapter未初始化，或BluetoothDevice未初始化");
        	return false;
        }
    	// 通过纯MAC地址获取GATT交互权限
    	BluetoothDevice device = btAdapter.getRemoteDevice(btAddr);
        // Previously connected device.  Try to reconnect.
        if (mBluetoothGatt != null && btAddr != null) {
            if (mBluetoothGatt.connect()) {
                ret = true;
            } else {
                ret = false;
            }
        } else {
	        // We want to directly connect to the device, so we are setting the autoConnect
	        // parameter to false.
        	mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
	        debug.logD("======", "connLeDevice()");
        }
        return ret;
    }
    
    /**
     * Keeps mBluetoothGatt so that a later connectBLE can reconnect it. Use close to make the next
     * connectBLE open a new connection.
     */
    public void disconnect() {
        if (btAdapter == null || mBluetoothGatt == null) {
            debug.logD(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }
    
    /**
     * Releases the GATT client and clears the field, so the next connectBLE goes through
     * connectGatt again.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }
    
    /**
     * As with setCharacteristicNotification and writeCharacteristic below, true only means the
     * platform accepted the request. The result arrives in the matching mGattCallback method.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || mBluetoothGatt == null) {
            debug.logD(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.readCharacteristic(characteristic);
    }
    
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (btAdapter == null || mBluetoothGatt == null) {
            debug.logD(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
    
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || mBluetoothGatt == null) {
            debug.logD(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Receives the platform's GATT events and converts them into calls on the listener interfaces
     * above.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	debug.logD("======","寻找GETT服务");
            // Every state change sets commState to CS_RcvCallback, disconnects included.
            MainActivity.commState = ConstUtil.CS_RcvCallback;
            // On connect, service discovery is started before the connect listener is told. Its
            // result comes later in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                debug.logD("连接状态","已连接Gatt服务");
                boolean rs = mBluetoothGatt.discoverServices();
                debug.logD("======","尝试服务发现： " + rs);
                mBluetoothGatt = gatt;
                if(mOnConnectListener!=null) {
                	mOnConnectListener.onConnect(gatt);
                	debug.logD("======","进入Gatt服务");
                }
            }  else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if(mOnDisconnectListener!=null) {
                	mOnDisconnectListener.onDisconnect(gatt);
                }
            } else {
            	mOnDisconnectListener.onDisconnect(gatt);
            }
            debug.logD("======","回调结束");
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	// Success goes to the service-discover listener. A failed discovery, or a missing
        	// service listener, is reported as a disconnect instead, which requires a disconnect
        	// listener to be set.
        	if (status == BluetoothGatt.GATT_SUCCESS) { 
	            // 服务发现成功，通知监听器
        		debug.logD("======", "onServicesDiscovered()[status=" + status + "]");
        		if(mOnServiceDiscoverListener!=null) {
        			mOnServiceDiscoverListener.onServiceDiscover(gatt);
                } else
                {
                	mOnDisconnectListener.onDisconnect(gatt);
                }
        	  }
        	  else
        	  {
        		  mOnDisconnectListener.onDisconnect(gatt);
            	  
        	  }
       
        	    
        	            
        }

        // Read results are only logged. Incoming data reaches callers only through notifications
        // in onCharacteristicChanged.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            Log.d("读数据", "onCharacteristicRead()");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("数据更新", "onCharacteristicChanged()");
            if (mOnDataAvailableListener != null) {
            	mOnDataAvailableListener.onCharacteristicReceive(gatt, characteristic);
            }
        }

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d("写数据", "onCharacteristicWrite()");
			// Failed writes are dropped silently, so onCharacteristicSend fires only for writes
			// that succeeded.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			if (mOnDataAvailableListener != null) {
            	mOnDataAvailableListener.onCharacteristicSend(gatt, characteristic);
            }
		}   
    };
    
    /**
     * Returns null when the service is absent. getService only looks at services that have been
     * discovered, so call this after onServiceDiscover.
     */
    public BluetoothGattCharacteristic getLockCharacteristic(BluetoothGatt gatt) {
    	BluetoothGattService mLSAService = gatt.getService(UUID.fromString(UUID_Server));
        if (mLSAService != null) {
        	return mLSAService.getCharacteristic(UUID.fromString(UUID_KEY_DATA));
        } else {
        	return null;
        }
    }
}
