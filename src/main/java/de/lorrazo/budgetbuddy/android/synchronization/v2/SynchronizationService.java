package de.lorrazo.budgetbuddy.android.synchronization.v2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import de.lorrazo.budgetbuddy.android.model.DataListener;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.android.synchronization.LoginManager;
import de.lorrazo.budgetbuddy.common.communication.ServerCommunicator;
import de.lorrazo.budgetbuddy.common.communication.ServerMessage;
import de.lorrazo.common.log.Log;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationService extends Service {

    private static final Log LOG = Log.getLogger(SynchronizationService.class.getSimpleName());

    private static SynchronizationObserver sObserver = null;

    private static HashSet<SynchronizationObserver> sObservers = new HashSet<SynchronizationObserver>();

    /**
     * normally, if the sync process was triggered by data changes, the process will be delayed by that time in order to "bulk" up changes
     */
    private static final int SYNCHRONIZATION_DELAY = 15000;
    /**
     * the sync start is triggered by this broadcast
     */
    public static final String ACTION_TRIGGERUPDATE = "de.lorrazo.budgetbuddy.android.synchronization.v2.ACTION.TRIGGERUPDATE";
    /**
     * the last known sync state is cached inside this variable
     */
    private static State sCurrentState = State.STOPPED;
    /**
     * the current state of the sync process
     * 
     */
    public enum State {
        STOPPED,
        ALIVE,
        ERROR_NO_CREDENTIALS,
        ERROR_LOGIN,
        ERROR_WRONG_ACCOUNTGROUP,
        ERROR_CLIENTOUTDATED,
        ERROR_FREETIER_EXHAUSTED,
        COMMITING_LOCAL,
        FETCHING_REMOTE,
        FINISHED
    }/**
      * true, as long as the synchronization of local changes and remote data is running
      */
    private AtomicBoolean mSynchronizationRunning = new AtomicBoolean(false);

    public static void setObserver(SynchronizationObserver observer) {
        sObserver = observer;
    }

    public static void addObserver(SynchronizationObserver observer) {
        synchronized (sObservers) {
            sObservers.add(observer);
        }
    }

    public static void removeObserver(SynchronizationObserver observer) {
        synchronized (sObservers) {
            sObservers.remove(observer);
        }
    }

    private static void updateState(State newState) {

        // A repeated state is dropped, so observers see each transition once.
        if (sCurrentState != newState) {
            sCurrentState = newState;
            // The single observer set through setObserver is notified before the set of added
            // observers.
            if (sObserver != null) {
                sObserver.stateChanged(sCurrentState);
            }
            // Observers run while the set is locked, so an observer must not add or remove
            // observers from another thread and wait for that call; it may remove itself, as the
            // loop runs over a copy.
            synchronized (sObservers) {
                for (SynchronizationObserver observer : new HashSet<SynchronizationObserver>(sObservers)) {
                    observer.stateChanged(sCurrentState);
                }
            }
        } else {
            LOG.warning("ignoring duplicate state update: " + newState);
        }

    }

    /**
     * a receiver which is notified about the need to synchronize
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_TRIGGERUPDATE.equals(intent.getAction())) {
                // An explicit trigger replaces any pending commit and starts it after 2 seconds.
                // Repeated broadcasts only push the start back.
                synchronized (mHandler) {
                    mHandler.removeMessages(MSG_START_COMMIT_LOCAL);
                    mHandler.sendEmptyMessageDelayed(MSG_START_COMMIT_LOCAL, 2000);
                }
            } else {
                LOG.warning("received unhandled intent: " + intent);
            }

        }
    };
    private static final int MSG_START_COMMIT_LOCAL = 10000;
    private static final int MSG_START_FETCH_REMOTE = 10001;
    private static final int MSG_FETCH_REMOTE_COMPLETE = 10002;
    /**
     * the thread of the handler below, so that the logins of the sync steps stay off the main thread
     */
    private final HandlerThread mHandlerThread = new HandlerThread("SynchronizationService");
    {
        mHandlerThread.start();
    }
    /**
     * a handler which runs the single steps of the synchronization
     */
    private Handler mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_COMMIT_LOCAL:
                    triggerLocalSynchronization();
                    break;
                case MSG_START_FETCH_REMOTE:
                    triggerRemoteSynchronization();
                    break;
                case MSG_FETCH_REMOTE_COMPLETE:
                    // The running flag is cleared only once the remote thread has finished. Until
                    // then, any new commit request is rejected as already running.
                    mSynchronizationRunning.set(false);
                    // The reader is reset after the import because the remote thread rewrote the
                    // tables underneath it.
                    DataReader.getInstance().reset();
                    updateState(State.FINISHED);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * delay before a failed commit of the local changes is retried
     */
    private static final int RETRY_DELAY = 60000;
    private LoginManager loginManager;
    private ServerCommunicator serverCommunicator;
    /**
     * a {@link DataListener} which is used to schedule the synchronization once local changes occur
     */
    private DataListener mDataListener = new DataListener() {
        @Override
        public void dataChanged(boolean localOwner) {
            if (localOwner) {
                synchronized (mHandler) {
                    // Local data changes restart a 15 second delay, so a burst of edits results in
                    // one synchronization. Changes from other owners, such as the remote import,
                    // are ignored.
                    mHandler.removeMessages(MSG_START_COMMIT_LOCAL);
                    mHandler.sendEmptyMessageDelayed(MSG_START_COMMIT_LOCAL, SYNCHRONIZATION_DELAY);
                }
            }
        }
    };
    /**
     * the {@link LocalChangeController.LocalChangeObserver} which is used internally to update the process state after the commit of the local changes
     */
    private LocalChangeController.LocalChangeObserver mLocalChangeObserver = new LocalChangeController.LocalChangeObserver() {

        @Override
        public void onStart(int localChangeCount) {

        }

        @Override
        public void onProgress(int currentChange, int resourceType, int actionType) {

        }

        @Override
        public void onFinish(boolean success, String statusString) {
            // The flag is released before the fetch step is queued, because
            // triggerRemoteSynchronization has to take it again with compareAndSet.
            SynchronizationService.this.mSynchronizationRunning.set(false);
            if (success) {
                mHandler.sendEmptyMessage(MSG_START_FETCH_REMOTE);
            } else {
                // A failed commit is retried after 60 seconds, and the remote fetch does not run
                // until a commit succeeds.
                mHandler.sendEmptyMessageDelayed(MSG_START_COMMIT_LOCAL, RETRY_DELAY);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ALIVE is announced before the receiver and data listener are registered, so no trigger
        // can arrive earlier.
        updateState(State.ALIVE);
        registerReceiver(mBroadcastReceiver, new IntentFilter(SynchronizationService.ACTION_TRIGGERUPDATE));
        DataReader.getInstance().setDataListener(mDataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateState(State.STOPPED);
        unregisterReceiver(mBroadcastReceiver);
        DataReader.getInstance().setDataListener(null);
        // Quitting drops the pending steps, so no sync starts in the stopped service.
        mHandlerThread.quit();
    }

    private synchronized void triggerRemoteSynchronization() {
        // Only one local or remote phase may run at a time. A request that arrives while one is
        // running is logged and dropped, not queued.
        if (mSynchronizationRunning.compareAndSet(false, true)) {

            serverCommunicator = new ServerCommunicator();
            loginManager = new LoginManager(serverCommunicator);

            final DataReader dataReader = DataReader.getInstance();

            // Login happens on the handler's own thread before the worker starts. If it fails, the
            // flag is cleared here because no completion message will follow.
            final boolean proceed = login();
            // check, if the synchronization is allowed to proceed and not in error state
            if (proceed) {

                final RemoteChangeController remoteChangeController = new RemoteChangeController(serverCommunicator,
                        dataReader);

                updateState(State.FETCHING_REMOTE);

                Runnable startRemoteSyncTask = new Runnable() {
                    @Override
                    public void run() {
                        remoteChangeController.start();
                        // Completion is reported through the handler, so the flag and state
                        // updates happen on the handler's thread and not on the worker thread.
                        mHandler.sendEmptyMessage(MSG_FETCH_REMOTE_COMPLETE);
                    }
                };

                new Thread(startRemoteSyncTask, "SynchronizationService- remoteSyncThread").start();
            } else {
                LOG.severe("login failed!");
                mSynchronizationRunning.set(false);
            }
        } else {
            LOG.severe("synchronization already running!");
        }
    }

    private synchronized void triggerLocalSynchronization() {
        if (mSynchronizationRunning.compareAndSet(false, true)) {

            serverCommunicator = new ServerCommunicator();
            loginManager = new LoginManager(serverCommunicator);
            // without credentials, we can't procceed
            final boolean proceed = login();
            // check, if the synchronization is allowed to proceed and not in error state
            if (proceed) {
                final DataReader dataReader = DataReader.getInstance();

                // commit all local actions to the server
                final LocalChangeController localChangeController = new LocalChangeController(dataReader,
                        mLocalChangeObserver, serverCommunicator);

                updateState(State.COMMITING_LOCAL);

                Runnable startLocalSyncTask = new Runnable() {
                    @Override
                    public void run() {
                        // The worker only starts the commit. The running flag is released later
                        // through mLocalChangeObserver.onFinish.
                        localChangeController.start();
                    }
                };

                new Thread(startLocalSyncTask, "SynchronizationService- localSyncThread").start();
            } else {
                LOG.severe("login failed!");
                mSynchronizationRunning.set(false);
            }
        } else {
            LOG.severe("synchronization already running!");
        }
    }

    /**
     * This sets ERROR_NO_CREDENTIALS or ERROR_LOGIN as a side effect. A successful login leaves
     * the state unchanged.
     */
    private boolean login() {
        boolean retVal = false;
        if (LoginManager.hasValidCredentials()) {
            ServerMessage status = loginManager.login();
            retVal = ServerCommunicator.succeeded(status);
            if (!retVal) {
                updateState(State.ERROR_LOGIN);
            }
        } else {
            LOG.info("client not connect to web component, skipping synchronisation");
            updateState(State.ERROR_NO_CREDENTIALS);
        }
        return retVal;
    }

}
