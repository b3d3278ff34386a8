/*
 * Runs the app's main screen. It lists the accounts of the last opened account group under a
 * chosen parent account, and it routes the user to the activities that create, inspect or change
 * accounts, transactions, groups and login credentials. init is the central rebuild step: it first
 * diverts to legacy-data migration or the new-version dialog, then either inflates the group
 * layout, builds the parent chain for the spinner and fills the list through dataChanged, or falls
 * back to the no-data screen. A sync observer registered in onCreate stores the service state in
 * currentState and posts messages to mHandler, which toggles the sync indicator or reruns init.
 * Sub-activities report back through onActivityResult, which usually calls init again so the
 * screen shows their changes.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorrazo.budgetbuddy.android.helpers.Config;
import de.lorrazo.budgetbuddy.android.logic.ActionManager;
import de.lorrazo.budgetbuddy.android.logic.NotificationManager;
import de.lorrazo.budgetbuddy.android.logic.UCCBugReport;
import de.lorrazo.budgetbuddy.android.logic.UCCUpdateCheck;
import de.lorrazo.budgetbuddy.android.model.AccountGroupItem;
import de.lorrazo.budgetbuddy.android.model.AccountItem;
import de.lorrazo.budgetbuddy.android.model.AccountListAdapter;
import de.lorrazo.budgetbuddy.android.model.DataReader;
import de.lorrazo.budgetbuddy.android.synchronization.LoginManager;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationObserver;
import de.lorrazo.budgetbuddy.android.synchronization.v2.SynchronizationService;
import de.lorrazo.budgetbuddy.android.view.DialogManager;
import de.lorrazo.budgetbuddy.android.view.MenuManager;
import de.lorrazo.common.log.LogHandler;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * parentAccount is the only navigation state the activity keeps: null means the top level of the
 * group, and any other value is the account whose children are listed.
 */
public class BudgetBuddy extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; codes with
	 * no case there, such as the detail, modify and about results, simply lead to another init.
	 */
	private static final int SUBACTIVITY_CREATEACCOUNT=1001;
	private static final int SUBACTIVITY_ACCOUNTDETAIL=1000;
	private static final int SUBACTIVITY_MODIFYACCOUNT=1002;
	private static final int SUBACTIVITY_CREATEACCOUNTGROUP=1003;
	private static final int SUBACTIVITY_CREATETRANSACTION=1004;
	private static final int SUBACTIVITY_ABOUT=1005;
	private static final int SUBACTIVITY_REGISTER=1006;
	private static final int SUBACTIVITY_ENTERCREDENTIALS=1007;
	private static final int SUBACTIVITY_UPDATELEGACYDATA=1008;
	
	/**
	 * Set in onCreate, so it holds the most recently created activity; onDestroy does not clear
	 * it.
	 */
	private static BudgetBuddy instance;
	
	private static final de.lorrazo.common.log.Log LOG;
	
	static {
		// Installed before LOG is obtained below; each callback forwards tag, message and
		// throwable unchanged to the android.util.Log method of the same letter.
		de.lorrazo.common.log.Log.setLogHandler(new LogHandler() {
			
			@Override
			public void w(String tag, String msg, Throwable tr) {
				Log.w(tag, msg,tr);
				
			}
			
			@Override
			public void i(String tag, String msg) {
				Log.i(tag, msg);
				
			}
			
			@Override
			public void e(String tag, String msg, Throwable tr) {
				Log.e(tag, msg, tr);
				
			}
			
			@Override
			public void d(String tag, String msg) {
				Log.d(tag, msg);
				
			}
		});
		LOG = de.lorrazo.common.log.Log.getLogger(BudgetBuddy.class.getSimpleName());
		
		//Default for RootAccount
		ROOTACCOUNT = new AccountItem(); 
	}
	private static final AccountItem ROOTACCOUNT;
	
	public synchronized static Activity getInstance()
	{
		return instance;
	}
	

	/**
	 * What codes the sync observer posts to mHandler; each maps to one UI action in the handler
	 * callback.
	 */
	private static final int MSG_UPDATE_GROUP = 9000;
	private static final int MSG_SYNC_ACTIVE = 9001;
	private static final int MSG_SYNC_INACTIVE = 9002;


	/**
	 * Called only from mHandler. Views are looked up on every call and skipped when missing. When
	 * sync stops, the icon shows the last known state: the five error states get the error
	 * drawable, and every other state gets the plain sync drawable.
	 */
	private synchronized void setSyncRunning(boolean running) {
		// Update sync status indicator.
		ImageView syncView = (ImageView) findViewById(R.id.AccountGroupImageViewSync);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.AccountGroupProgressBarSyncRunning);
		if (syncView != null && progressBar != null) {
			if (running) {
				syncView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				syncView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				switch (currentState) {
				case ERROR_NO_CREDENTIALS:
				case ERROR_LOGIN:
				case ERROR_WRONG_ACCOUNTGROUP:
				case ERROR_CLIENTOUTDATED:
				case ERROR_FREETIER_EXHAUSTED:
					syncView.setImageResource(android.R.drawable.stat_notify_error);
					break;
				default:
					syncView.setImageResource(android.R.drawable.stat_notify_sync_noanim);
					break;
				}
			}
		}
	}

	/**
	 * Last state reported by the sync service; it stays null until the first report and decides
	 * both the idle icon and what a tap on the sync icon does.
	 */
	private SynchronizationService.State currentState = null;
	/*
	 * We only want to show the no-credentials dialog once, as
	 * many events from the synchronizer may trigger the activate again.
	 */
	private boolean showedNoCredentialsDialog = false;

	/**
	 * No views are touched here: the state is stored unconditionally and all UI work is posted to
	 * mHandler as what codes.
	 */
	private SynchronizationObserver mSynchronizationObserver = new SynchronizationObserver() {
		@Override
		public void stateChanged(SynchronizationService.State state) {
			LOG.finest("sync state update: " + state);
			currentState = state;
			// currentState was already updated above, so a later tap on the sync icon still acts
			// on the newest state even though no indicator message is sent.
			if (!hasWindowFocus()) {
				/* If the application is not the foreground activity,
				 * just ignore the update.
				 */
				LOG.info("ignoring message for unfocused activity");
			} else {
				 switch(state) {
				 // On FINISHED the indicator is reset first and then init rebuilds the whole
				 // screen so synced data appears; committing and fetching only show the progress
				 // bar, the error states that the service sets show the idle icon, and other
				 // states post nothing.
				 case FINISHED:
				 	mHandler.sendEmptyMessage(MSG_SYNC_INACTIVE);
					mHandler.sendEmptyMessage(MSG_UPDATE_GROUP);
				 	break;
				 case COMMITING_LOCAL:
					 mHandler.sendEmptyMessage(MSG_SYNC_ACTIVE);
					 break;
				 case FETCHING_REMOTE:
					 mHandler.sendEmptyMessage(MSG_SYNC_ACTIVE);
					 break;
				 case ERROR_NO_CREDENTIALS:
				 case ERROR_LOGIN:
					 mHandler.sendEmptyMessage(MSG_SYNC_INACTIVE);
					 break;
				 default:
					 break;
				 }
				
			}
		}
	};
	
	/**
	 * Built without a Looper argument, so it uses the looper of the thread that constructs the
	 * activity; returning true marks every message as handled, unknown codes included.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
				case MSG_UPDATE_GROUP:
					init();
					break;
				case MSG_SYNC_ACTIVE:
					setSyncRunning(true);
					break;
				case MSG_SYNC_INACTIVE:
					setSyncRunning(false);
					break;
					
				}
				return true;
			}
		}	
	);




	/**
	 * The account whose children the list shows; null stands for the group's top level.
	 */
	private AccountItem parentAccount = null;
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only a saved parent triggers a rebuild here; without one, the screen built in onCreate
		// stays as it is.
		Object obj = savedInstanceState.get("parentAccount");
		if (obj != null)
		{
			parentAccount = (AccountItem)obj;
			init();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null parent is stored, so a top-level view restores to the default null
		// without an extra init.
		if (parentAccount != null)
			outState.putSerializable("parentAccount",parentAccount);
	}
	/**
	 * Uses reference comparison, so re-selecting the entry that is already current does nothing.
	 * Choosing ROOTACCOUNT returns to the top level by storing null, and any change rebuilds the
	 * layout, spinner and list through init.
	 */
	private void selectedParentChanged(AccountItem parent)
	{
		if (parent != this.parentAccount)
		{
			if (parent == ROOTACCOUNT)
				this.parentAccount = null;
			else
				this.parentAccount = parent;
			init();
		}
	}
	
	private AdapterView.OnItemSelectedListener parentChangeListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(android.widget.AdapterView<?> parent, View view,
				int position, long id) {
			// getSelectedItem returns an entry from the list built in init, which is either
			// ROOTACCOUNT or an account from the ancestor chain.
			selectedParentChanged((AccountItem)parent.getSelectedItem());			
		}
		
		@Override
		public void onNothingSelected(android.widget.AdapterView<?> parent) {
						
		}
	};
	
	/**
	 * Rebuilds the whole screen from DataReader and parentAccount, and is rerun after each
	 * navigation step, sync finish and sub-activity result. Order matters: legacy data must be
	 * migrated before anything else is read, and a pending version dialog suppresses the build
	 * until the user answers it.
	 */
	private void init()
	{
		//legacy data has to be migrated first
		if (DataReader.getInstance().hasLegacyData())
			startActivityForResult(new Intent(this,UpdateLegacyDataActivity.class), SUBACTIVITY_UPDATELEGACYDATA);
		else
		if (!isVersionInfoShown())
		{
			// A null group means nothing has been opened or created yet, which leads to the
			// no-data screen in the final else.
			AccountGroupItem group = DataReader.getInstance().GetLastOpened();
			if (group != null)
			{
				// Checked and set before the layout is built, so the repeated init calls caused by
				// sync events show at most one credentials prompt per onCreate.
				if (!showedNoCredentialsDialog) {
					showedNoCredentialsDialog = true;
					// Concatenating with an empty string turns the id into text; the prompt
					// appears directly when that text is empty, and otherwise only when
					// LoginManager reports no valid credentials.
					String globalId = group.global_id + "";
					if (globalId.length() == 0)
						showNoCredentialsDialog();
					else
						if (!LoginManager.hasValidCredentials()) {
							LOG.warning("group has local id, but no valid credentials");
							showNoCredentialsDialog();
						}
				}
				
				//Show normal group
				boolean singleEntryMode = Config.getInstance().isSingleEntryMode(); 
				// Balance views are read only in single-entry mode; the heading, sync icon,
				// spinner and list are looked up whichever layout is chosen.
				if (singleEntryMode)
					setContentView(R.layout.personal_accountgrouplayout);
				else
					setContentView(R.layout.accountgrouplayout);
				TextView accountGroupName = (TextView) findViewById(R.id.AccountGroupAccountListHeading);
				// Without a name, the heading keeps the text the layout gives it.
				if (group.name != null && group.name.length() > 0)
					accountGroupName.setText(group.name);
	
				/* Set up on-click listener for the sync button. */
				ImageView syncView = (ImageView) findViewById(R.id.AccountGroupImageViewSync);
				// The click listener is attached only when the chosen layout contains the sync
				// icon.
				if (syncView != null)
					syncView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onSyncButtonClicked();
						}
					});
				/*
				 * Create Spinner for back to parent
				 */
				Spinner chooseParentSpinner = (Spinner) findViewById(R.id.AccountGroupBackToParentSpinner);
				
				/*
				 * Build Account-Tree with parents for Spinner
				 */
				
				LinkedList<AccountItem> parentAccounts = new LinkedList<AccountItem>();
				// Walks from parentAccount upward through DataReader, inserting each account at
				// index 0 so the list runs top-down, and prepends ROOTACCOUNT last. An account is
				// added only while its own parentAccountId is above the root id: a parent C whose
				// parentAccountId is above it, with a parent B whose parentAccountId is not,
				// yields [ROOTACCOUNT, C].
				try	{
					AccountItem toIterate = parentAccount;
					DataReader dataReader = DataReader.getInstance();
					int location = 0;
					while (toIterate.parentAccountId>ROOTACCOUNT.getId())
				    {
				    	parentAccounts.add(location,toIterate);  
						toIterate=(AccountItem) dataReader.get(toIterate,toIterate.parentAccountId);	    	
					}
					parentAccounts.add(location, ROOTACCOUNT);
				}
				catch (Exception e)
				{
				    // With no parent selected, the walk fails at once on the null parentAccount,
				    // and any lookup failure lands here too; either way the screen falls back to
				    // the top level with an empty chain and an invisible spinner.
				    parentAccount=null;
				    parentAccounts.clear();
				    LOG.throwing(e);
				}
						
				
				// At the top level the spinner stays in the layout but invisible; below it,
				// single-entry mode also hides the balance heading and value, although dataChanged
				// still fills the value.
				if (parentAccount == null)
					chooseParentSpinner.setVisibility(View.INVISIBLE);
				else
				{
					if (singleEntryMode)
					{
						TextView balanceHeading = (TextView) findViewById(R.id.AccountGroupPersonalBalanceHeading);
						balanceHeading.setVisibility(View.INVISIBLE);
						TextView balanceValue = (TextView) findViewById(R.id.AccountGroupPersonalBalanceValue);
						balanceValue.setVisibility(View.INVISIBLE);					
					}
					// The listener is attached after setSelection, and any selection event that
					// reports the current parent is dropped by the identity check in
					// selectedParentChanged.
					chooseParentSpinner.setTag(parentAccount);
					ArrayAdapter<AccountItem> spinnerAdapter = new ArrayAdapter<AccountItem>(this,android.R.layout.simple_spinner_item,parentAccounts);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					chooseParentSpinner.setAdapter(spinnerAdapter);
					chooseParentSpinner.setSelection(spinnerAdapter.getPosition(parentAccount));
					chooseParentSpinner.setOnItemSelectedListener(parentChangeListener);
				}
				// Runs only after setContentView and the spinner setup, because dataChanged looks
				// up the list view in the layout just set.
				dataChanged();
				/*
				 * check UCC for Updates
				 */
				new UCCUpdateCheck().updateCheck();
			}
			else
				initNoData();
		}
	}
	/**
	 * Shown when no group has been opened. Both buttons start sub-activities whose results return
	 * through onActivityResult, where a successful login leads to group creation if there is still
	 * no group.
	 */
	private void initNoData()
	{
		setContentView(R.layout.accountgrouplayout_nodata);
		Button createGroup = (Button) findViewById(R.id.AccountGroupButtonCreateNew);
		createGroup.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				//Saved accountgroup does currently not exist, show login-screen and wait for results (reinit, select accountgroup)
				startActivityForResult(new Intent(BudgetBuddy.this,LoginActivity.class), SUBACTIVITY_ENTERCREDENTIALS);

				
			}
		});
		Button register = (Button) findViewById(R.id.AccountGroupButtonRegister);

		// A non-empty SYNC_DEVICE setting hides the registration button and its text, leaving only
		// the button that opens LoginActivity.
		boolean hasSyncDevice = ((Config.getInstance().getSetting("SYNC_DEVICE").length() > 0));

		if (hasSyncDevice) {
			((Button) findViewById(R.id.AccountGroupButtonRegister)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.FirstUserTextViewRegister)).setVisibility(View.GONE);
		}
		
		register.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(BudgetBuddy.this,RegisterActivity.class), SUBACTIVITY_REGISTER);
				
			}
		});
	}
	 
	/**
	 * Check if the app has been updated and display alert if so.
	 * 
	 * @return whether an alert dialog is currently being displayed
	 */
	private boolean isVersionInfoShown() {
		boolean retVal = false;
		PackageInfo pinfo = null; 
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The stored version is overwritten before the dialog appears, so the dialog shows once
		// per version change. A true result stops init from building the screen: Cancel calls init
		// again, which now passes this check, and the info button opens AboutActivity, whose
		// result also reruns init through onActivityResult.
		if(pinfo != null && !pinfo.versionName.equalsIgnoreCase(Config.getInstance().getSetting("CURRENTAPPVERSION")))
		{
			retVal = true;
			
			// Save new App version in settings
			Config.getInstance().saveSetting("CURRENTAPPVERSION", pinfo.versionName);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.mes_info_appupdated_h);
			String text = getString(R.string.mes_info_appupdated_t);
			
			// In single-entry mode the #VERSION# placeholder in the localized text becomes "
			// Personal " followed by the version name; otherwise it becomes the version name
			// alone.
			final StringBuilder versionName = new StringBuilder();
			
			if (Config.getInstance().isSingleEntryMode()) {
				versionName.append(" ").append("Personal ");
			}
			if(pinfo != null)
				versionName.append(pinfo.versionName);
			
			text = text.replace("#VERSION#", versionName);
			
			builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(R.string.openInfo, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.dismiss();
		                
		                Intent aboutIntent = new Intent(BudgetBuddy.this, AboutActivity.class);

					    startActivityForResult(aboutIntent, SUBACTIVITY_ABOUT);
		           }
		       })
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.dismiss();
			                init();
			           }
			       });
			builder.show();

		}

		return retVal;
	}

	/**
	 * Creates a fresh adapter for parentAccount on every call and rebinds the list to it; in
	 * single-entry mode it also shows the root balance, formatted by Config.
	 */
	private void dataChanged() {
		boolean singleEntryMode = Config.getInstance().isSingleEntryMode();
		final ListView listView = (ListView) findViewById(R.id.budgetList_gridview);
		final AccountListAdapter adapter = AccountListAdapter.create(parentAccount);
		if (singleEntryMode)
		{
			double rootBalance = AccountListAdapter.getRootBalance();
			TextView balanceValue = (TextView) findViewById(R.id.AccountGroupPersonalBalanceValue);
			balanceValue.setText(Config.getInstance().formatMoney(rootBalance, null));
			
		}
		listView.setItemsCanFocus(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
					long id) {
				// The click position indexes the adapter directly; each item is a map whose "tag"
				// entry holds the AccountItem, and ActionManager supplies the actions allowed for
				// that account.
				final int selAccountId = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(BudgetBuddy.this);
				builder.setTitle(R.string.actions);

				@SuppressWarnings("unchecked")
				final AccountItem selectedAccount = (AccountItem) ((HashMap<String, Object>) adapter.getItem(selAccountId)).get("tag");

				final ActionManager actions = ActionManager.getInstance();
				final HashMap<Integer, String> availableActions = actions.getActions(R.id.budgetList_gridview, selectedAccount);
				// The dialog lists localized names in sorted order, so the tapped index is not an
				// action id; getIdByLocalizedName maps the tapped name back through
				// availableActions. toArray with a one-element array still returns an array sized
				// to the list.
				final String[] actionArray = actions.sortLocalizedActions(availableActions).toArray(new String[1]);

				builder.setItems(actionArray, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int actionId = actions.getIdByLocalizedName(availableActions, actionArray[which]);
						
						
						// Opening an account only swaps parentAccount and rebuilds; the other
						// actions pass the account as an extra and rely on onActivityResult to
						// rebuild when they return. Ids not listed here do nothing.
						switch(actionId)
						{
						case ActionManager.Actions.SHOW_SUBACCOUNTS: // open account
							parentAccount = selectedAccount;
							init();
							break;
						case ActionManager.Actions.SHOW_TRANSACTIONS: // details
							Intent accountDetailIntent = new Intent(BudgetBuddy.this, AccountDetailActivity.class);
							accountDetailIntent.putExtra("account",selectedAccount);
												    	
					    	startActivityForResult(accountDetailIntent, SUBACTIVITY_ACCOUNTDETAIL);
							break;
						case ActionManager.Actions.ADD_SUBACCOUNT: // create child account
							Intent createAccountIntent = new Intent(BudgetBuddy.this, CreateAccountActivity.class);
							createAccountIntent.putExtra("parentAccount", selectedAccount);
							
							// Activity Result aufrufen...
						    startActivityForResult(createAccountIntent, SUBACTIVITY_CREATEACCOUNT);
							break;
						case ActionManager.Actions.CREATE_TRANSACTION: // create transaction
							Intent createTransactionIntent = new Intent(BudgetBuddy.this, CreateAccountEntryActivity.class);
							createTransactionIntent.putExtra("selectedSourceAccount", selectedAccount);

							// Activity Result aufrufen...
							startActivityForResult(createTransactionIntent, SUBACTIVITY_CREATETRANSACTION);
							break;
						case ActionManager.Actions.EDIT_ACCOUNT: // modify account
					    	Intent modifyAccountIntent = new Intent(BudgetBuddy.this, ModifyAccountActivity.class);
					    	modifyAccountIntent.putExtra("account", selectedAccount);
					    							
					    	// Activity Result aufrufen...
					    	startActivityForResult(modifyAccountIntent, SUBACTIVITY_MODIFYACCOUNT);
							break;
						}
						
					}
				});
				
				builder.show();
				
			}
		});
		registerForContextMenu(listView);
		
	}
	
    /**
     * The flag reset lets a new activity instance prompt for credentials once. The observer is set
     * before the service is started, then init builds the first screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	showedNoCredentialsDialog = false;
		// Installed as the default for every thread of the process, replacing any previous default
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UCCBugReport());
        instance = this;
    	super.onCreate(savedInstanceState);

		// Start SynchronizationService
		SynchronizationService.setObserver(mSynchronizationObserver);
		startService(new Intent(this, SynchronizationService.class));

		init();
		
		// Ensure the notification manager singleton is initialized
		NotificationManager.getInstance();
    }
    
    @Override
    protected void onDestroy() {
    	// disconnect from the synchronization service
		super.onDestroy();
		// super.onDestroy runs first; the observer is then cleared before the service is stopped.
		SynchronizationService.setObserver(null);
		stopService(new Intent(this, SynchronizationService.class));
    }
   


    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		/* don't show the menu if we have no group */
		if (DataReader.getInstance().GetLastOpened() == null)
			return false;

		MenuManager menuManager = MenuManager.getInstance();
		return menuManager.onCreateOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		/* don't show the menu if we have no group */
		if (DataReader.getInstance().GetLastOpened() == null)
			return false;

		MenuManager menuManager = MenuManager.getInstance();
		return menuManager.onOptionsItemSelected(item);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		MenuManager menuManager = MenuManager.getInstance();
		menuManager.onOptionsMenuClosed(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuManager menuManager = MenuManager.getInstance();
		return menuManager.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		/* don't show the menu if we have no group */
		if (DataReader.getInstance().GetLastOpened() == null)
			return false;

		DialogManager dialogManager = DialogManager.getInstance();
		return dialogManager.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each case decides whether the screen is rebuilt. A cancelled migration or group creation
		// finishes the activity and returns before init; every other result, unknown request codes
		// included, reaches the init call after the switch.
		switch(requestCode)
		{
		case SUBACTIVITY_UPDATELEGACYDATA:
			switch(resultCode) 
			{
			case RESULT_OK:
				break;
			default:
				finish();
				return;
			}
			break;
		case SUBACTIVITY_REGISTER:
			switch (resultCode){
			// A successful registration leads straight to LoginActivity, prefilled with the new
			// user name and password only when both extras came back.
			case RESULT_OK:
				String userName = null;
				String password = null;
				if(data != null)
				{
					userName = data.getStringExtra("EXTRA_USERNAME");
					password = data.getStringExtra("EXTRA_PASSWORD");
				}	
				Intent loginIntent = new Intent(BudgetBuddy.this, LoginActivity.class);
				if(userName != null && password != null)
				{
					loginIntent.putExtra("EXTRA_USERNAME", userName);
					loginIntent.putExtra("EXTRA_PASSWORD", password);
				}
				startActivityForResult(loginIntent, SUBACTIVITY_ENTERCREDENTIALS);
				break;
			
			}
			break;
		case SUBACTIVITY_ENTERCREDENTIALS:
			switch (resultCode){
			case RESULT_OK:
				// After login, having no group yet means one must be created; with a group, the
				// trigger-update broadcast starts a sync.
				if (DataReader.getInstance().GetLastOpened() == null)
				{
					startActivityForResult(new Intent(this, CreateAccountGroupActivity.class), SUBACTIVITY_CREATEACCOUNTGROUP);
				}
				else
				{
		   			sendBroadcast(new Intent("de.lorrazo.budgetbuddy.android.synchronization.v2.ACTION.TRIGGERUPDATE"));
				}
				break;
			}
			break;
		case SUBACTIVITY_CREATEACCOUNTGROUP:
			switch(resultCode)
			{
			case RESULT_OK:
				// This init is followed by another after the switch, so the screen is built twice
				// for this result.
				init();
				break;
			default:
				// Backing out closes the app only while there is still no group to show.
				if (DataReader.getInstance().GetLastOpened() == null) {
					finish();
					return;
				}
			}			
		}
		init();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A tap either explains the last error state with a dialog or, for any other state, broadcasts
	 * the trigger-update action. Before the observer has reported any state, a tap starts a sync
	 * too.
	 */
	private void onSyncButtonClicked() {

		switch (currentState != null ? currentState : SynchronizationService.State.ALIVE) {
		case ERROR_NO_CREDENTIALS: {
			showNoCredentialsDialog();
			break;
		}

		// Login and wrong-group errors lead into the same sub-activities used at startup, whose
		// results come back through onActivityResult.
		case ERROR_LOGIN:
			//FIXME: Localize
			String msgLoginfailed = "Login to the server failed, please check your credentials!";
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(msgLoginfailed)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivityForResult(new Intent(BudgetBuddy.this,LoginActivity.class), SUBACTIVITY_ENTERCREDENTIALS);
					}
				})
				.show();
			break;
		case ERROR_WRONG_ACCOUNTGROUP:
			//FIXME: Localize
			String mesWrongAccountGroup = "You use a different accountgroup online, do you want to synchronize now?";
			new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(mesWrongAccountGroup)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivityForResult(new Intent(BudgetBuddy.this, CreateAccountGroupActivity.class), SUBACTIVITY_CREATEACCOUNTGROUP);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			break;
		case ERROR_CLIENTOUTDATED:
			final String mesClientOutdated = "Your Android client is out of date. To upload your changes to the server, you must update it.";
			
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(mesClientOutdated)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			})
			.show();
			break;
		case ERROR_FREETIER_EXHAUSTED:
			final String mesFreetierExhausted = "You have reached your free usage tier for this month. Please upgrade your subscription or wait until next month, to upload your changes again.";
			
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(mesFreetierExhausted)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			})
			.show();
			break;
		default:
			/* Synchronize now. */
   			sendBroadcast(new Intent("de.lorrazo.budgetbuddy.android.synchronization.v2.ACTION.TRIGGERUPDATE"));
			break;
		}
	}
	
	/**
	 * Offers login, registration or dismissal; Cancel and backing out only close the dialog. init
	 * will not offer it again in this activity instance, though the sync icon can still open it.
	 */
	private void showNoCredentialsDialog() {
		//FIXME: Localize
		String mesNoCredentials = "You have not yet connected the app to the BudgetBuddy web component. To use all features of BudgetBuddy, you should do that now.";
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(mesNoCredentials)
				.setPositiveButton(R.string.loginTitle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivityForResult(new Intent(
										BudgetBuddy.this, LoginActivity.class),
										SUBACTIVITY_ENTERCREDENTIALS);
							}
						})
				.setNeutralButton(R.string.registerTitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivityForResult(new Intent(BudgetBuddy.this,RegisterActivity.class), SUBACTIVITY_REGISTER);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}
	
}
