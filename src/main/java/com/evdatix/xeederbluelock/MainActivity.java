/*
 * Main screen of a Bluetooth LE lock app: it loads stored mobile keys from a local database, scans
 * for nearby room, common-door and lift locks, and sends the matching key to a lock to open it.
 * When keys exist, loadKeys calls blue(), which registers the BLELock callbacks and starts a
 * worker thread. That thread keeps rescanning, and once button turns nonzero (from a screen touch
 * or one of four room buttons) it connects to lockAddress with up to three attempts. Scan
 * callbacks fill four found-lock slots and set lockAddress and lockKey, while GATT callbacks move
 * commState through handshake, key send and result. These fields are shared by the worker thread,
 * the BLE callbacks and the UI thread, and status text reaches tvShow through mHandler.
 */
package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatix.exit.ExitApplication;
import com.evdatix.obj.ByteUtil;
import com.evdatix.obj.ConstUtil;
import com.evdatix.obj.Debug;
import com.cyrazo.mobilekey.ble.BLELock;
import com.cyrazo.mobilekey.ble.BTComm;
import com.cyrazo.mobilekey.ble.BTKey;
import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.db.KeyDb;
import com.cyrazo.pub.db.UserDb;

public class MainActivity extends Activity implements GestureDetector.OnGestureListener {

	// 计时器
	Chronometer connectChronometer, scanChronometer;
	/**
	 * scanType is the kind of the first lock found ("R" room, "C" common door, "L" lift); flag is
	 * the kind chosen for the current open and is copied from scanType or from the first letter of
	 * a room button's text.
	 */
	private String scanType, flag;
	private final String TAG = MainActivity.class.getSimpleName();
	private Debug debug = null;
	private Context context = null;
	/**
	 * actionState starts at AS_run, so the worker loop begins a scan on its first pass. button is
	 * 0 while idle, becomes 1 after a screen touch and 2 after a room-button tap, and any nonzero
	 * value starts a connection.
	 */
	private int sendCount = 0, actionState = ConstUtil.AS_run, button = 0, connectionState = ConstUtil.CTS_disconnect;
	/**
	 * keysum is the number of stored keys. commondoorskeysum and liftaccesskeysum count the valid
	 * entries packed at the front of the common-door and lift arrays. The i-prefixed fields are
	 * loop cursors reused by the scan callback.
	 */
	private int keyIndex = 1, icommondoorskeysum = 0, iliftaccesskeysum = 0,
			iliftaccessallkeysum = 0, commondoorskeysum = 0,
			liftaccesskeysum = 0, liftaccessallkeysum = 0, keysum = 0;
	/**
	 * Set to false when the worker thread starts and not changed anywhere else in this class, so
	 * the scan trigger depends only on actionState.
	 */
	public static boolean scanning;
	private GestureDetector gestureDetector = null;
	/**
	 * Start time of the current connect cycle; all retries together get 10000 ms measured from
	 * this value.
	 */
	private long sendTimeout;
	private TextView tvShow;

	static String Room = null;
	/** 保存各钥匙的酒店编码 */
	static String ArrayLockKey[] = new String[50];
	/** 保存房间号 */
	static String ArrayRoomNumber[] = new String[50];
	/** 保存电梯楼层 */
	static String ArrayLiftAccess[] = new String[50];
	/** 保存公共门号 */
	static String ArrayCommonDoors[] = new String[50];
	/** 保存电梯KEY */
	static String ArrayLiftAccessKey[] = new String[50];
	/** 保存公共门KEY */
	static String ArrayCommonDoorsKey[] = new String[50];
	/**扫描保存各个电梯按楼层的所有KEY*/
	static String ArrayLiftAccessAllKey[] = new String[50];

	/**
	 * Protocol step of the current connection, written by the worker thread and by the GATT
	 * callbacks; the worker reads it to decide when to wait further, retry or finish.
	 */
	public static int commState = ConstUtil.CS_Finished;
	public static String userId = "11";
	/**
	 * Set to 1 when a lift key is sent and to 0 when a room or common-door key is sent.
	 */
	public static int sendingLiftKey = 0;

	// BLE
	private BLELock bleLock;
	/**
	 * Created on the UI thread in init, so posted messages and runnables run on the main thread
	 * even when sent from the worker thread or from BLE callbacks.
	 */
	private Handler mHandler;
	/**
	 * Reference time for the worker's 15000 ms rescan cycle. Shifting it backwards shortens the
	 * wait until the next scan.
	 */
	private long threadTimeout;

	/**
	 * Up to four locks found in one scan; index i in each array belongs to room button i+1.
	 */
	static String ArrayRoomNoScan[] = new String[4];
	static String ArrayAddressScan[] = new String[4];
	static String ArrayKeyScan[] = new String[4];
	private String lockAddress = null, lockKey = null, lockRoom = null;
	/**
	 * liftsendkey blocks a second lift key until the next scan result resets it. liftsendkeysum
	 * cycles through the lift keys, one per lift contact. foundLockSum counts the filled slots.
	 */
	private int liftscan = 0, liftsendkey = 0, liftsendkeysum = 0, foundLockSum = 0;
	private Button btroomno1 = null, btroomno2 = null, btroomno3 = null,
			btroomno4 = null;
	/**
	 * 10 to 13 name the room button pressed last, and 0 means none, for example after a screen
	 * touch. A successful open hides that button, or all four buttons when the value is 0.
	 */
	private int pressedButtonId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		ExitApplication.getInstance().addActivity(this);

		context = getApplicationContext();

		// 创建手势检测器
		gestureDetector = new GestureDetector(this);
		// init must run before loadKeys, because loadKeys can post through mHandler and blue()
		// uses the buttons set up in init.
		init();
		loadKeys();
		loadUserId();
	}

	/**
	 * Binds the views, checks platform and BLE support (finishing on failure), and builds the
	 * handler that routes status messages to notice().
	 */
	private void init() {
		debug = new Debug();
		tvShow = findViewById(R.id.show);
		connectChronometer = findViewById(R.id.chronometer1);
		scanChronometer = findViewById(R.id.chronometer2);
		btroomno1 = findViewById(R.id.RoomNo);
		btroomno2 = findViewById(R.id.RoomNo2);
		btroomno3 = findViewById(R.id.RoomNo3);
		btroomno4 = findViewById(R.id.RoomNo4);
		btroomno1.setOnClickListener(roomClickListener1);
		btroomno2.setOnClickListener(roomClickListener2);
		btroomno3.setOnClickListener(roomClickListener3);
		btroomno4.setOnClickListener(roomClickListener4);

		// Check API >= 18
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Toast.makeText(context, "The program can only be used on Android 4.3 or more", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			checkBLEFeature();// BLE支持？
		}

		// Each MSG_* code shows the bundled string under its own key. MSG_CLEARTEXT empties the
		// view.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ConstUtil.MSG_NORMALSHOW:
					notice(msg.getData().getString(ConstUtil.NormalShow), ConstUtil.NormalShow);
					break;
				case ConstUtil.MSG_READSHOW:
					notice(msg.getData().getString(ConstUtil.ReadShow), ConstUtil.ReadShow);
					break;
				case ConstUtil.MSG_WRITESHOW:
					notice(msg.getData().getString(ConstUtil.WriteShow), ConstUtil.WriteShow);
					break;
				case ConstUtil.MSG_CHANGEDSHOW:
					notice(msg.getData().getString(ConstUtil.ChangedShow), ConstUtil.ChangedShow);
					break;
				case ConstUtil.MSG_CLEARTEXT:
					tvShow.setText("");
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * userId takes the hotelName of the first stored user, when the user database returns any.
	 */
	private void loadUserId() {
		UserDb userDb = new UserDb(this);
		KeyInfo[] users = userDb.getAllKeys();
		if (users != null) {
			userId = users[0].hotelName;
		}
	}

	/**
	 * Each array is resized to the number of keys. Room entries keep the same index as the key.
	 * Common-door and lift entries go only to keys whose field is longer than 3 characters, packed
	 * from index 0. With no keys, BLE is never started, and the app opens KeyList if a user exists
	 * or Login otherwise.
	 */
	private void loadKeys() {
		KeyDb keyDb = new KeyDb(context);
		KeyInfo[] keys = keyDb.getAllKeys();
		if (keys != null) {
			keysum = keys.length;
			ArrayLockKey = new String[keysum]; ArrayRoomNumber = new String[keysum];
			ArrayCommonDoors = new String[keysum]; ArrayCommonDoorsKey = new String[keysum];
			ArrayLiftAccess = new String[keysum]; ArrayLiftAccessKey = new String[keysum];
			ArrayLiftAccessAllKey = new String[keysum];
			for (int i = 1; i <= keysum; i++) {
				ArrayLockKey[i - 1] = keys[i - 1].hotelCode;
				ArrayRoomNumber[i - 1] = keys[i - 1].getStrRoom();

				if (keys[i - 1].commonDoors.length() > 3) {
					ArrayCommonDoors[commondoorskeysum] = keys[i - 1]
							.getStrCommonDoors();
					ArrayCommonDoorsKey[commondoorskeysum] = keys[i - 1].hotelCode;
					commondoorskeysum = commondoorskeysum + 1;
				}

				if (keys[i - 1].liftAccess.length() > 3) {
					ArrayLiftAccess[liftaccesskeysum] = keys[i - 1].liftAccess;
					ArrayLiftAccessKey[liftaccesskeysum] = keys[i - 1].liftAccessKey;
					liftaccesskeysum = liftaccesskeysum + 1;
				}
			}

			// Only here is bleLock created and the worker thread started, so bleLock stays null
			// when no keys are stored.
			blue();
		} else {
			sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "not key");
			UserDb userDb = new UserDb(this);
			KeyInfo[] users = userDb.getAllKeys();
			if (users != null) {
				Intent intent = new Intent();
				intent.setClass(this, KeyList.class);
				startActivity(intent);
				toast("Please refresh");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, Login.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Each of the four room listeners stops the connection and the scan, selects its slot's
	 * address and key, and sets button to 2 only when that slot has an address and no connection
	 * cycle is in progress. The first letter of the button text ("Room:", "CommonDoors:", "Lift:")
	 * becomes flag.
	 */
	private View.OnClickListener roomClickListener1 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			flag = btroomno1.getText().toString().substring(0, 1);
			debug.logD("房间类型的首字母", flag);
			stopconn();
			actionState = ConstUtil.AS_stop;
			stopscan();
			lockAddress = ArrayAddressScan[0];
			lockKey = ArrayKeyScan[0];
			pressedButtonId = 10;
			if (lockAddress != null && button == 0) {
				button = 2;
			}
		}
	};

	private View.OnClickListener roomClickListener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			flag = btroomno2.getText().toString().substring(0, 1);
			debug.logD("房间类型的首字母", flag);
			stopconn();
			actionState = ConstUtil.AS_stop;
			stopscan();
			lockAddress = ArrayAddressScan[1];
			lockKey = ArrayKeyScan[1];
			pressedButtonId = 11;
			if (lockAddress != null && button == 0) {
				button = 2;
			}
		}
	};

	private View.OnClickListener roomClickListener3 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			flag = btroomno3.getText().toString().substring(0, 1);
			debug.logD("房间类型的首字母", flag);
			stopconn();
			actionState = ConstUtil.AS_stop;
			stopscan();
			lockAddress = ArrayAddressScan[2];
			lockKey = ArrayKeyScan[2];
			pressedButtonId = 12;
			if (lockAddress != null && button == 0) {
				button = 2;
			}
		}
	};

	private View.OnClickListener roomClickListener4 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			flag = btroomno4.getText().toString().substring(0, 1);
			debug.logD("房间类型的首字母", flag);
			stopconn();
			actionState = ConstUtil.AS_stop;
			stopscan();
			lockAddress = ArrayAddressScan[3];
			lockKey = ArrayKeyScan[3];
			pressedButtonId = 13;
			if (lockAddress != null && button == 0) {
				button = 2;
			}
		}
	};

	/**
	 * Worker loop, polling every 50 ms until the activity is destroyed. It starts a scan when
	 * actionState is AS_run, and when button is set it runs up to three connect attempts sharing
	 * one 10000 ms budget. Each attempt waits up to 7000 ms for the handshake to begin and then up
	 * to 2000 ms for the open result.
	 */
	private void doOpenThread() {
		threadTimeout = System.currentTimeMillis();
		scanning = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives this worker thread its own Looper.
				Looper.prepare();
				while (!isDestroyed()) {
					sleep(50);
					// While Bluetooth is off, the loop only polls and does nothing else.
					if (!bleLock.isEnabled()) {
						sleep(50);
						continue;
					}
					// After 15000 ms in AS_WaitRun, the state returns to AS_run, which triggers a
					// fresh scan on this same pass.
					if ((System.currentTimeMillis() - threadTimeout) > 15000) {
						threadTimeout = System.currentTimeMillis();
						if (actionState == ConstUtil.AS_WaitRun) {
							actionState = ConstUtil.AS_run;
						}
						sleep(50);
					}

					// Setting threadTimeout to now minus 10000 makes the 15000 ms check fire 5000
					// ms later. The AS_Dlay10SRun case below works the same way and gives 10000
					// ms.
					if (actionState == ConstUtil.AS_Dlay5SRun) {
						threadTimeout = System.currentTimeMillis() - 15000
								+ 5000;
						actionState = ConstUtil.AS_WaitRun;
					}
					if (actionState == ConstUtil.AS_Dlay10SRun) {
						threadTimeout = System.currentTimeMillis() - 15000
								+ 10000;
						actionState = ConstUtil.AS_WaitRun;
					}
					// Starting a scan clears foundLockSum and pressedButtonId and restarts
					// scanChronometer, which the scan callback uses for its 5000 ms and 2500 ms
					// cutoffs.
					if (!scanning && actionState == ConstUtil.AS_run) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Searching for peripherals...");
						actionState = ConstUtil.AS_WaitRun;
						threadTimeout = System.currentTimeMillis();
						scanChronometer.setBase(SystemClock.elapsedRealtime());
						scanChronometer.start();
						foundLockSum = 0;
						pressedButtonId = 0;
						scan();
					}

					// Without a touch or button press nothing is connected; the loop keeps
					// polling.
					if (button == 0) {
						continue;
					}
					sendCount = 3;
					sendTimeout = System.currentTimeMillis();
					while (sendCount > 0) {
						commState = ConstUtil.CS_Init;
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Connecting......");
						connectionState = ConstUtil.CTS_connect;
						// A failed connect call ends all attempts at once. The attempt counter is
						// only decremented after an attempt that connected.
						if (bleLock.connectBLE(lockAddress)) {
							connectChronometer.setBase(SystemClock.elapsedRealtime());
							connectChronometer.start();
							// commState leaves CS_Init once service discovery sends the handshake;
							// the 10000 ms overall budget cuts the wait short by forcing sendCount
							// to 0.
							while ((SystemClock.elapsedRealtime() - connectChronometer
									.getBase()) < 7000) {
								sleep(10);
								if ((System.currentTimeMillis() - sendTimeout) > 10000) {
									sendCount = 0;
									stopconn();
								}
								if (sendCount == 0 || commState != ConstUtil.CS_Init) {
									break;
								}
							}
							connectChronometer.stop();
							if (sendCount != 0) {
								// If commState never left CS_Init within 7000 ms, the connection
								// is dropped and the next attempt starts.
								if (commState != ConstUtil.CS_Init) {
									connectChronometer.setBase(SystemClock
											.elapsedRealtime());
									connectChronometer.start();
									while ((SystemClock.elapsedRealtime() - connectChronometer
											.getBase()) < 2000) {
										sleep(10);
										if ((System.currentTimeMillis() - sendTimeout) > 10000) {
											sendCount = 0;
											stopconn();
										}
										if (sendCount == 0) {
											break;
										}
										// Reaching CS_RcvOpenResult ends the retries and schedules
										// the next scan 10000 ms later through AS_Dlay10SRun.
										if (commState == ConstUtil.CS_RcvOpenResult) {
											actionState = ConstUtil.AS_Dlay10SRun;
											commState = ConstUtil.CS_Finished;
											sendCount = 0;
											break;
										}
										// A disconnect before the open result ends this attempt
										// early.
										if (connectionState == ConstUtil.CTS_disconnect
												&& commState != ConstUtil.CS_RcvOpenResult) {
											break;
										}
									}
									connectChronometer.stop();
									// After a successful send, the link is held for 1000 ms before
									// disconnecting, giving the lock time to reply.
									if (actionState == ConstUtil.AS_Dlay5SRun || actionState == ConstUtil.AS_Dlay10SRun) {
										connectChronometer.setBase(SystemClock
												.elapsedRealtime());
										connectChronometer.start();
										while ((SystemClock.elapsedRealtime() - connectChronometer
												.getBase()) < 1000) {
											sleep(10);
										}
										connectChronometer.stop();
										stopconn();
									} else {
										stopconn();
									}

								} else {
									stopconn();
								}

							} else {
								break;
							}
						} else {
							stopconn();
							break;
						}
						--sendCount;
					}

					// Resets the shared state so the next scan starts clean. Unless a delayed
					// rescan was scheduled, actionState goes back to AS_run and scanning resumes
					// on the next pass.
					stopconn();
					if (actionState != ConstUtil.AS_Dlay5SRun && actionState != ConstUtil.AS_Dlay10SRun) {
						actionState = ConstUtil.AS_run;
					}
					commState = ConstUtil.CS_Finished;
					lockAddress = null;
					button = 0;
				}
			}
		}).start();
	}

	/**
	 * The request to enable Bluetooth is asynchronous, and the worker thread starts anyway,
	 * waiting in its isEnabled loop until Bluetooth is on.
	 */
	protected void blue() {
		bleLock = new BLELock(context);
		bleLock.initBle();
		if (!bleLock.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ConstUtil.REQUEST_ENABLE_BT);
		}
		doOpenThread();

		bleLock.setOnScanListener(new BLELock.OnScanListener() {

			@Override
			public void onScan(BluetoothDevice device, int rssi) {
				// The room number comes from the advertised name, for example "XL0101" gives 101.
				// Numbers above 32 are rooms, 1 to 32 are common doors, and "XE" names are lifts.
				// A positive number also re-arms the lift key send.
				int room = getRoomFromBTName(bleLock.getBleDeviceName());
				String address = bleLock.getBleDeviceAddr();
				String name = bleLock.getBleDeviceName();

				String num = Integer.toString(room);

				if (room > 0) {
					liftscan = 0;
					liftsendkey = 0;
				}
				// Guest room: every stored key whose room equals the advertised number is matched.
				// A match fills the next free slot if its room is not already in an earlier slot;
				// slots after the first are used only when more than one key is stored.
				if ((room > 32) && (address != null) && (name.contains("XL"))) {
					keyIndex = 1;
					while (keyIndex <= keysum) {
						String strings = ArrayRoomNumber[keyIndex - 1];
						if (num.equals(strings)) {
							// Because these checks run in sequence, a slot just filled leaves the
							// next check false (the number now equals slot 0), so one callback
							// fills at most one new slot.
							if (foundLockSum == 0) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[0] = num;
								ArrayAddressScan[0] = address;
								ArrayKeyScan[0] = ArrayLockKey[keyIndex - 1];
								btroomno1.setText("Room:"
										+ ArrayRoomNoScan[0]);
								scanType = "R";
							}
							if (foundLockSum == 1 && (!num.equals(ArrayRoomNoScan[0]))
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[1] = num;
								ArrayAddressScan[1] = address;
								ArrayKeyScan[1] = ArrayLockKey[keyIndex - 1];
								btroomno2.setVisibility(View.VISIBLE);
								btroomno2.setText("Room:"
										+ ArrayRoomNoScan[1]);
							}
							if (foundLockSum == 2 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[2] = num;
								ArrayAddressScan[2] = address;
								ArrayKeyScan[2] = ArrayLockKey[keyIndex - 1];
								btroomno3.setVisibility(View.VISIBLE);
								btroomno3.setText("Room:"
										+ ArrayRoomNoScan[2]);
							}
							// Filling the fourth slot stops scanning, since no fifth button
							// exists.
							if (foundLockSum == 3 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& !num.equals(ArrayRoomNoScan[2])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[3] = num;
								ArrayAddressScan[3] = address;
								ArrayKeyScan[3] = ArrayLockKey[keyIndex - 1];
								btroomno4.setVisibility(View.VISIBLE);
								btroomno4.setText("Room:"
										+ ArrayRoomNoScan[3]);
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							// After 5000 ms from scan start, any further match also stops the
							// scan. With a single stored key, the first match stops it at once.
							if ((SystemClock.elapsedRealtime() - scanChronometer
									.getBase()) > 5000) {
								scanChronometer.stop();
								debug.logD("===", "5s停止扫描");
								stopscan();
							}
							if (keysum == 1) {
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							// The last match becomes the default target for a screen touch.
							lockAddress = address;
							lockKey = ArrayLockKey[keyIndex - 1];
							lockRoom = num;
							sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Found " + num
									+ " Room,Touch Screen To Open,Signal strength" + rssi);

						}
						keyIndex++;
					}
					// Button 1 is shown only when more than one lock was found; with exactly one,
					// touching the screen opens it.
					if (foundLockSum > 1) {
						btroomno1.setVisibility(View.VISIBLE);
					}
				}
				// 公共门锁
				if ((commondoorskeysum >= 1) && (room <= 32) && (room >= 1)&& (address != null) && (name.contains("XL") || name.contains("XD"))) {
					// Common door: each stored common-door hex string is a 4-byte bitmask. The
					// door number picks the byte and bit, and a set bit means the key covers that
					// door.
					icommondoorskeysum = 0;
					while (icommondoorskeysum < commondoorskeysum) {
						debug.logD("iii==", Integer.toString(icommondoorskeysum));
						int ucSystemCommonDoorNumber = room;
						String strings = ArrayCommonDoors[icommondoorskeysum];
						byte[] ucpKeyCommonDoor = ByteUtil
								.hexStr2ByteArrs(strings);

						// The byte index counts down from 3 while 8 is subtracted from the door
						// number. Door 5 is bit 4 of byte 3; door 11 becomes 3 in byte 2, i.e. bit
						// 2; door 32 ends at byte 0, bit 7.
						int ucIndex = 3;

						while (ucIndex >= 0) {
							if (ucSystemCommonDoorNumber <= 8) {
								break;
							}
							ucSystemCommonDoorNumber -= 8;
							ucIndex--;
						}

						if ((ucpKeyCommonDoor[ucIndex] & (0x0001 << (ucSystemCommonDoorNumber - 1))) != 0) {
							if (foundLockSum == 0) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[0] = num;
								ArrayAddressScan[0] = address;
								ArrayKeyScan[0] = ArrayCommonDoorsKey[icommondoorskeysum];
								btroomno1.setText("CommonDoors:"
										+ ArrayRoomNoScan[0]);
								scanType = "C";
							}
							if (foundLockSum == 1 && (!num.equals(ArrayRoomNoScan[0]))
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[1] = num;
								ArrayAddressScan[1] = address;
								ArrayKeyScan[1] = ArrayCommonDoorsKey[icommondoorskeysum];
								btroomno2.setVisibility(View.VISIBLE);
								btroomno2.setText("CommonDoors:"
										+ ArrayRoomNoScan[1]);
							}
							if (foundLockSum == 2 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[2] = num;
								ArrayAddressScan[2] = address;
								ArrayKeyScan[2] = ArrayCommonDoorsKey[icommondoorskeysum];
								btroomno3.setVisibility(View.VISIBLE);
								btroomno3.setText("CommonDoors:"
										+ ArrayRoomNoScan[2]);
							}

							if (foundLockSum == 3 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& !num.equals(ArrayRoomNoScan[2])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[3] = num;
								ArrayAddressScan[3] = address;
								ArrayKeyScan[3] = ArrayCommonDoorsKey[icommondoorskeysum];
								btroomno4.setVisibility(View.VISIBLE);
								btroomno4.setText("CommonDoors:"
										+ ArrayRoomNoScan[3]);
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							if ((SystemClock.elapsedRealtime() - scanChronometer
									.getBase()) > 5000) {
								scanChronometer.stop();
								debug.logD("===", "5s停止扫描");
								stopscan();
							}
							if (keysum == 1) {
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							lockKey = ArrayCommonDoorsKey[icommondoorskeysum];
							lockRoom = num;
							sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Found " + num
									+ " CommonDoors,Touch Screen To Open,Signal strength"+ rssi);
							lockAddress = address;
						}
						icommondoorskeysum++;
					}
					if (foundLockSum > 1) {
						btroomno1.setVisibility(View.VISIBLE);
					}
				}

				// Lift: all stored lift keys are copied into ArrayLiftAccessAllKey. The label
				// shows the first byte of the last lift entry as a signed decimal, for example hex
				// "0A" shows 10.
				if ((address != null) && (name.contains("XE")) && (room > 0)) {
					liftaccessallkeysum = 0;
					String lift = null;
					// 多个电梯
					iliftaccesskeysum = 0;
					while (iliftaccesskeysum < liftaccesskeysum) {
						String strings = ArrayLiftAccess[iliftaccesskeysum];
						byte OneByte = ByteUtil.hexStr2ByteArrs(strings)[0];
						lift = Byte.toString(OneByte);
						ArrayLiftAccessAllKey[liftaccessallkeysum] = ArrayLiftAccessKey[iliftaccesskeysum];
						liftaccessallkeysum = liftaccessallkeysum + 1;
						iliftaccesskeysum = iliftaccesskeysum + 1;
					}

					// The slot logic matches the room case, except that the scan stops after 2500
					// ms and liftscan is set.
					if (liftaccessallkeysum > 0) {
						for (int ia = 0; ia < liftaccessallkeysum; ia++) {
							if (foundLockSum == 0) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[0] = num;
								ArrayAddressScan[0] = address;
								ArrayKeyScan[0] = ArrayLiftAccessAllKey[ia];
								btroomno1.setText("Lift:" + lift);
								scanType = "L";
							}
							if (foundLockSum == 1 && (!num.equals(ArrayRoomNoScan[0]))
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[1] = num;
								ArrayAddressScan[1] = address;
								ArrayKeyScan[1] = ArrayLiftAccessAllKey[ia];
								btroomno2.setVisibility(View.VISIBLE);
								btroomno2.setText("Lift:" + lift);
							}
							if (foundLockSum == 2 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[2] = num;
								ArrayAddressScan[2] = address;
								ArrayKeyScan[2] = ArrayLiftAccessAllKey[ia];
								btroomno3.setVisibility(View.VISIBLE);
								btroomno3.setText("Lift:" + lift);
							}

							if (foundLockSum == 3 && !num.equals(ArrayRoomNoScan[0])
									&& !num.equals(ArrayRoomNoScan[1])
									&& !num.equals(ArrayRoomNoScan[2])
									&& keysum >= 2) {
								foundLockSum = foundLockSum + 1;
								ArrayRoomNoScan[3] = num;
								ArrayAddressScan[3] = address;
								ArrayKeyScan[3] = ArrayLiftAccessAllKey[ia];
								btroomno4.setVisibility(View.VISIBLE);
								btroomno4.setText("Lift:" + lift);
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							if ((SystemClock.elapsedRealtime() - scanChronometer
									.getBase()) > 2500) {
								scanChronometer.stop();
								debug.logD("===", "2.5s停止扫描");
								stopscan();
							}
							if (keysum == 1) {
								actionState = ConstUtil.AS_stop;
								stopscan();
							}
							// lockKey is taken from ArrayLiftAccessKey at the same index as the
							// copied key list.
							lockKey = ArrayLiftAccessKey[ia];
							lockRoom = num;
							sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Found " + lift
									+ " LiftAccess,Touch Screen To Open,Signal strength"+ rssi);

							lockAddress = address;
							liftscan = 1;
						}
					}
					if (foundLockSum > 1) {
						btroomno1.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// onConnect only reports progress; the next step comes from service discovery.
		bleLock.setOnConnectListener(new BLELock.OnConnectListener() {

			@Override
			public void onConnect(BluetoothGatt gatt) {
				sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Peripherals is Connecting");
			}
		});
		// Any drop marks the connection as disconnected, which ends the worker's wait for an open
		// result.
		bleLock.setOnDisconnectListener(new BLELock.OnDisconnectListener() {

			@Override
			public void onDisconnect(BluetoothGatt gatt) {
				stopconn();
			}
		});
		// Once the lock characteristic is found, the handshake is written and notifications are
		// enabled, so the lock's replies arrive in onCharacteristicReceive. Without the
		// characteristic, the link is closed.
		bleLock.setOnServiceDiscoverListener(new BLELock.OnServiceDiscoverListener() {

			@Override
			public void onServiceDiscover(BluetoothGatt gatt) {
				BluetoothGattCharacteristic gattCharacteristic = bleLock
						.getLockCharacteristic(gatt);
				if (gattCharacteristic != null) {
					sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Discover Characteristics For Service");
					sendShakeHands(gatt, gattCharacteristic);
					bleLock.setCharacteristicNotification(gattCharacteristic,
							true);
				}
				if (gattCharacteristic == null) {
					stopconn();
					sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Discover Characteristics For Service is null");
				}
			}
		});

		// Write confirmations advance commState: the echoed handshake moves to CS_WaitLockInfo,
		// and a 52-byte value while in CS_SendKey moves to CS_WaitOpenResult.
		bleLock.setOnDataAvailableListener(new BLELock.OnDataAvailableListener() {

			@Override
			public void onCharacteristicSend(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0) {
					String hexData = ByteUtil.bytes2HexStr(data);

					if (commState == ConstUtil.CS_SendShakehands && hexData.equals(BTComm.SendShakeHands)) {
						commState = ConstUtil.CS_WaitLockInfo;
					}

					if (commState == ConstUtil.CS_SendKey) {
						if (data.length == 52) {
							commState = ConstUtil.CS_WaitOpenResult;
						}
					}
				}
			}

			@Override
			public void onCharacteristicReceive(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				// The reply is decoded for room and hotel numbers and also compared as an
				// uppercase hex string against the lock's status codes.
				byte[] rcvData = characteristic.getValue();
				String hexData = ByteUtil.bytes2HexStr(rcvData);
				int room = BTComm.getRoomNo(rcvData);
				String hotel = BTComm.getHotelNo(rcvData);

				String warnRoom = Integer.toString(room);
				debug.logD("显示门锁返回的数据1", hexData);
				// For a room or common door, the first reply after the handshake triggers the key
				// send. commState is set to CS_RcvOpenResult right after the key is queued, which
				// lets the worker thread finish the attempt.
				if (warnRoom.equals(lockRoom) || lockKey != null) {
					if (flag.equals("R") || flag.equals("C")) {
						sendingLiftKey = 0;
						if (commState == ConstUtil.CS_WaitLockInfo) {
							commState = ConstUtil.CS_RcvdLockInfo;
							debug.logD("======", "发送门锁的钥匙");
							sendMobileKey(characteristic, hotel, lockKey);
							commState = ConstUtil.CS_RcvOpenResult;
							sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Send Key OK");
						}
					}

				}

				// For a lift, the keys are sent one per contact in turn. For example, with 3 keys
				// the contacts send keys 0, 1, 2 and then 0 again, because the index wraps once it
				// equals the count.
				if ((warnRoom.equals(lockRoom) || lockKey != null)
						&& flag.equals("L") && liftsendkey == 0
						&& liftsendkeysum <= liftaccessallkeysum) {
					sendingLiftKey = 1;
					if (commState == ConstUtil.CS_WaitLockInfo) {
						commState = ConstUtil.CS_RcvdLockInfo;
						String liftkey = ArrayLiftAccessAllKey[liftsendkeysum];
						sendMobileKey(characteristic, hotel, liftkey);
						liftsendkeysum = liftsendkeysum + 1;
						liftsendkey = 1;
						commState = ConstUtil.CS_RcvOpenResult;
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow,
								"Send Lift Key OK");
						if (liftsendkeysum == liftaccessallkeysum) {
							liftsendkeysum = 0;
						}
					}

				} else {
					// Any other reply is treated as a lock status code and mapped to a message. On
					// success the pressed room button is hidden.
					if (hexData.equals("029000")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Success Open Door");
						if (pressedButtonId == 10) {
							btroomno1.setVisibility(View.GONE);
						}
						if (pressedButtonId == 11) {
							btroomno2.setVisibility(View.GONE);
						}
						if (pressedButtonId == 12) {
							btroomno3.setVisibility(View.GONE);
						}
						if (pressedButtonId == 13) {
							btroomno4.setVisibility(View.GONE);
						}
						if (pressedButtonId == 0) {
							btroomno1.setVisibility(View.GONE);
							btroomno2.setVisibility(View.GONE);
							btroomno3.setVisibility(View.GONE);
							btroomno4.setVisibility(View.GONE);
						}

					} else if (hexData.equals("029A01")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Wrong hotel code");
					} else if (hexData.equals("029A02")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Expiry time");
					} else if (hexData.equals("029A03")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Room not match");
					} else if (hexData.equals("029A04")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Override");
					} else if (hexData.equals("029A05")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Reverse locked");
					} else if (hexData.equals("026A82")) {
						sendMessage(ConstUtil.MSG_CHANGEDSHOW, ConstUtil.ChangedShow, "Fail");
					}
				}

			}
		});
	}

	/**
	 * 发送APP的握手指令
	 */
	private void sendShakeHands(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Writes the handshake bytes and moves commState to CS_SendShakehands;
		// onCharacteristicSend checks the echo against BTComm.SendShakeHands.
		characteristic.setValue(BTComm.getShakeHands());
		bleLock.writeCharacteristic(characteristic);
		debug.logD("======", "发送BB");
		commState = ConstUtil.CS_SendShakehands;
	}

	/**
	 * 发送手机钥匙
	 * 
	 * @param characteristic
	 * @param hotelId
	 * @param key
	 */
	private void sendMobileKey(
			final BluetoothGattCharacteristic characteristic, final String hotelId,
			final String key) {

		// The key is built and written on the main thread through mHandler. commState is set to
		// CS_SendKey before that runnable runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BTKey mbKey = new BTKey(hotelId, key);
				byte[] bkey = BTComm.getBTKey(mbKey);
				 sendData(characteristic, bkey);
			}
		}, 0);
		commState = ConstUtil.CS_SendKey;
	}

	/**
	 * 发送数据，每包最多20字节
	 * 
	 * @param gattCharacteristic
	 * @param data
	 */
	private void sendData(BluetoothGattCharacteristic gattCharacteristic,
			byte[] data) {
		// Splits data into writes of at most 20 bytes, waiting 10 ms between them. For example, 52
		// bytes go out as 20 (offset 0), 20 (offset 20) and 12 (offset 40); length then becomes -8
		// and the loop ends.
		int length = data.length;
		int start = 0, step = 20;
		while (true) {
			byte[] sendData;
			// The last chunk copies whatever remains from start; when the input is 20 bytes or
			// shorter, it is the only chunk.
			if (length <= 20) {
				sendData = new byte[length];
				System.arraycopy(data, start, sendData, 0, length);
			} else {
				sendData = new byte[step];
				System.arraycopy(data, start, sendData, 0, step);
				start += step;
			}
			length -= 20;
			gattCharacteristic.setValue(sendData);
			gattCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			bleLock.writeCharacteristic(gattCharacteristic);
			sleep(10);
			if (length <= 0) {
				break;
			}
		}
	}

	public boolean onDown(MotionEvent arg0) {

		return false;
	}

	/**
	 * onFling 左右滑动超过120像素时打开钥匙列表并退出
	 * 
	 * @return 总是返回真
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A horizontal swipe of more than 120 pixels either way opens KeyList and then ends the
		// whole process with System.exit.
		if (e1.getX() - e2.getX() > 120) {
			Intent intent = new Intent();
			intent.setClass(this, KeyList.class);
			startActivity(intent);
			System.exit(0);
		}
		if (e1.getX() - e2.getX() < -120) {
			Intent intent = new Intent();
			intent.setClass(this, KeyList.class);
			startActivity(intent);
			System.exit(0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent arg0) {

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch opens the lock only when exactly one lock was found and no connection is in
		// progress. It stops the scan and sets button to 1 for the worker thread. The event is
		// still passed to the gesture detector so swipes work.
		if (keysum > 0 && foundLockSum == 1) {
			if (lockAddress != null && button == 0) {
				flag = scanType;
				stopconn();
				actionState = ConstUtil.AS_stop;
				stopscan();
				button = 1;
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * 开始蓝牙扫描
	 */
	public void scan() {
		bleLock.scanLeLock(true);
	}

	/**
	 * 停止蓝牙扫描
	 */
	public void stopscan() {
		bleLock.scanLeLock(false);
	}

	/**
	 * 停止蓝牙连接
	 */
	public void stopconn() {
		// Used by the worker thread, the callbacks and the UI. It always marks connectionState
		// disconnected, which ends the worker's result wait.
		bleLock.disconnect();
		bleLock.close();
		connectionState = ConstUtil.CTS_disconnect;
	}

	/**
	 * 重写方法用于监听物理按键操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the app through ExitApplication; Menu ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			ExitApplication.getInstance().exit();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining the Bluetooth enable request closes this screen.
		if (requestCode == ConstUtil.REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(context, "please open BLE",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 休眠
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取房间号
	 * 
	 * @return
	 */
	private int getRoomFromBTName(String name) {
		// An empty name gives -1, and a name whose text after the first two characters is not a
		// number gives 0. Both fail every room > 0 check in onScan.
		if (name.equals("")) {
			return -1;
		}
		String strRoom = name.trim().substring(2);
		int room = 0;
		try {
			room = Integer.parseInt(strRoom);
		} catch (NumberFormatException e) {
			room = 0;
			e.printStackTrace();
		}
		return room;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bleLock is null when no keys were loaded. Once destroyed, the worker loop also exits
		// through isDestroyed().
		if (bleLock != null) {
			stopscan();
			stopconn();
		}
	}

	/**
	 * 显示通知，用于调试
	 * 
	 * @param message
	 *            信息
	 * @param type
	 *            通知类型
	 */
	private void notice(String message, String type) {
		// Each known type clears the view first, so only the latest message is shown. An unknown
		// type appends nothing and leaves the old text.
		String notice = "";
		if (type.equals("") || type.equals(ConstUtil.NormalShow)) {
			notice += message + "\n";
			tvShow.setText("");
		} else if (type.equals(ConstUtil.ReadShow)) {
			notice += message + "\n";
			tvShow.setText("");
		} else if (type.equals(ConstUtil.WriteShow)) {
			notice += message + "\n";
			tvShow.setText("");
		} else if (type.equals(ConstUtil.ChangedShow)) {
			notice += message + "\n";
			tvShow.setText("");
		}
		tvShow.append(notice);
	}

	private void sendMessage(int what, String notice, String message) {
		// The notice key names both the bundle entry and the type; the handler reads the string
		// back under that key for the matching what code.
		Message msg = new Message();
		msg.what = what;
		Bundle b = new Bundle();
		b.putString(notice, message);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * 检查蓝牙功能
	 */
	private void checkBLEFeature() {
		try {
			// Closes the screen when the device lacks the BLE feature or a Bluetooth adapter, or
			// when the check throws.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(context, "not support BLE",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager
						.getAdapter();
				if (bluetoothAdapter == null) {
					Toast.makeText(context, "not support BLE",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	private void toast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
