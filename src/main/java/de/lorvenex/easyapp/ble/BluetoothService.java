/*
 * Serializes GATT operations from every instance and connection through one static FIFO, so a new
 * operation starts only after the previous one completes or is released. Enqueue methods post to a
 * main-thread Handler, and doJob starts the next job and records whether the platform accepted it.
 * Completion callbacks clear the in-progress flag and post doJob again. Service discovery has to
 * be released through setTransferInProgressReady.
 */
package de.lorvenex.easyapp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

public abstract class BluetoothService {
	/**
	 * Each kind maps to exactly one BluetoothGatt call in doJob.
	 */
	enum BluetoothGattTransferType {
		WriteCharacteristic, ReadCharacteristic, WriteDescriptor, ServiceDiscovery
	}

	private static class BluetoothQueue {
		/**
		 * The queue is static, so one queue is shared by all instances and all connections, and
		 * jobs start in the order they were added.
		 */
		static Queue<BluetoothGattTransfer> queue = new LinkedList<>();
		/**
		 * True while a started operation awaits its callback; doJob starts nothing while it is
		 * set.
		 */
		static Boolean transferInProgress = false;
		/**
		 * The last polled job, kept so that clearGattJobs can tell whether the running operation
		 * belongs to the connection being removed.
		 */
		static BluetoothGattTransfer jobObject;

		synchronized private static boolean doJob() {
			synchronized (lock){
				// If a start call returns false, the flag stays clear, so that job is dropped and
				// the next one is tried. Jobs with a null gatt are dropped too, and the loop ends
				// once something is running or the queue is empty.
				while (!transferInProgress && !queue.isEmpty()) {
					jobObject = queue.poll();
					if (jobObject != null && jobObject.gatt != null) {
						switch (jobObject.type) {
							case WriteCharacteristic:
									// The casts rely on dataObject matching type, which the
									// enqueue methods pair up; discovery jobs carry null.
									transferInProgress = jobObject.gatt.writeCharacteristic((BluetoothGattCharacteristic) jobObject.dataObject);
								break;
							case ReadCharacteristic:
									transferInProgress = jobObject.gatt.readCharacteristic((BluetoothGattCharacteristic) jobObject.dataObject);
								break;
							case WriteDescriptor:
									transferInProgress = jobObject.gatt.writeDescriptor((BluetoothGattDescriptor) jobObject.dataObject);
								break;
							case ServiceDiscovery:
									transferInProgress = jobObject.gatt.discoverServices();
								break;
						}
					}
				}
				// True only when an operation was left running.
				return transferInProgress;
			}
		}

		/**
		 * Starts the job at once if nothing is running; otherwise it waits for the callback that
		 * frees the queue.
		 */
		static void addJobToQueue(BluetoothGattTransfer newJobObject){
			queue.add(newJobObject);
			doJob();
		}
	}

	static final Object lock = new Object();
	/**
	 * Queue additions, doJob after callbacks, and provider messages all run on the main thread
	 * through this handler.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected BluetoothGatt gatt;
	protected BluetoothServiceProvider provider;

	public BluetoothService(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	protected BluetoothGattService service = null;

	/**
	 * Keeps the jobs of other connections in their order, comparing gatt by reference. If the
	 * running job was on the removed connection, the flag is cleared without waiting for its
	 * callback and the next job starts.
	 */
	public static void clearGattJobs(BluetoothGatt removeGatt) {
		Queue<BluetoothGattTransfer> queue = new LinkedList<>();
		BluetoothGattTransfer gattTransfer;

		while ((gattTransfer = BluetoothQueue.queue.poll()) != null){
			if (gattTransfer.gatt != removeGatt){
				queue.add(gattTransfer);
			}
		}
		BluetoothQueue.queue = queue;

		if (BluetoothQueue.jobObject != null && BluetoothQueue.jobObject.gatt == removeGatt){
			BluetoothQueue.transferInProgress = false;
			BluetoothQueue.jobObject = null;
			BluetoothQueue.doJob();
		}
	}

	/**
	 * Unlike the instance enqueue methods, this adds the job on the caller's thread. No callback
	 * here clears the flag for discovery, so setTransferInProgressReady must follow its completion
	 * or the queue stays blocked.
	 */
	public static void serviceDiscoveryOnUIThread(BluetoothGatt gatt) {
		BluetoothQueue.addJobToQueue(new BluetoothGattTransfer(gatt, null, BluetoothGattTransferType.ServiceDiscovery));
	}

	public static void setTransferInProgressReady() {
		BluetoothQueue.transferInProgress = false;
		BluetoothQueue.doJob();
	}

	/**
	 * Captures the current gatt before posting. The job holds the characteristic object itself, so
	 * the write sends whatever value the characteristic carries when doJob starts it.
	 */
	protected void writeCharacteristicOnUIThread(final BluetoothGattCharacteristic characteristic) {
		final BluetoothGatt runGatt = gatt;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothQueue.addJobToQueue(new BluetoothGattTransfer(runGatt, characteristic, BluetoothGattTransferType.WriteCharacteristic));
			}
		}, 1);
	}

	protected void readCharacteristicOnUIThread(final BluetoothGattCharacteristic characteristic) {
		final BluetoothGatt runGatt = gatt;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothQueue.addJobToQueue(new BluetoothGattTransfer(runGatt, characteristic, BluetoothGattTransferType.ReadCharacteristic));
			}
		}, 1);
	}

	protected void writeDescriptorOnUIThread(final BluetoothGattDescriptor descriptor) {
		final BluetoothGatt runGatt = gatt;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothQueue.addJobToQueue(new BluetoothGattTransfer(runGatt, descriptor, BluetoothGattTransferType.WriteDescriptor));
			}
		}, 1);
	}

	/**
	 * delay is in milliseconds, and provider must be set by the time the runnable runs.
	 */
	protected void sendMessageToProvider(final BluetoothServiceMessage message, long delay) {
		// On UI Thread
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				provider.onReceive(message);
			}
		}, delay);
	}

	public void setCallbackProvider(BluetoothServiceProvider provider) {
		this.provider = provider;
	}

	/**
	 * Frees the queue whatever the status, then starts the next job from the main thread rather
	 * than inside the callback.
	 */
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		synchronized (lock){
			BluetoothQueue.transferInProgress = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothQueue.doJob();
				}
			});
		}
	}

	/**
	 * Notifications are not replies to queued jobs, so the flag is left untouched.
	 */
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	}

	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		synchronized (lock) {
			BluetoothQueue.transferInProgress = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothQueue.doJob();
				}
			});
		}
	}

	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		synchronized (lock) {
			BluetoothQueue.transferInProgress = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothQueue.doJob();
				}
			});
		}

	}

}
