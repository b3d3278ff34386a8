/*
 * Wraps one writable SQLite database as a singleton and maps model objects to table rows by
 * reflection. Reads go through getFromDB, which runs a raw query and fills a fresh instance of the
 * given object's class for each row, matching each column name to a field name. Saves and deletes
 * derive the table name from the object's simple class name, and can append an Actions row holding
 * the resource kind, its id and the action type. getInstance opens the database and loads the
 * first account group with its root account as the current group, and reset reloads it. After each
 * save, a registered DataListener is notified.
 */
package de.lorrazo.budgetbuddy.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.lorrazo.budgetbuddy.android.BudgetBuddy;
import de.lorrazo.common.log.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

public class DataReader
{

	/**
	 * Action types written to the actionType column of the Actions table.
	 */
	public static final int ACTIONTYPE_CREATE= 1;
	public static final int ACTIONTYPE_MODIFY=2;
	public static final int ACTIONTYPE_DELETE=3;
	
	/**
	 * Resource kinds written to the recourceType column of Actions, chosen by the instanceof
	 * chains in create, update and delete.
	 */
	public static final int RESOURCE_ACCOUNTGROUP= 1;
	public static final int RESOURCE_ACCOUNTTYPE=2;
	public static final int RESOURCE_ACCOUNTINGRULE=3;
	public static final int RESOURCE_ACCOUNT=4;
	public static final int RESOURCE_ACCOUNTENTRY=5;
	public static final int RESOURCE_ACCOUNTMOVEMENT=6;
	public static final int RESOURCE_ADD_IMAGE=51;
	public static final int RESOURCE_ADD_COORDINATE=52;
	
	private static final Log LOG=Log.getLogger(DataReader.class.getSimpleName());
	/**
	 * Name of the database opened by init; OLDDBNAME is only checked for presence in the app's
	 * database list to set hasLegacyData.
	 */
	private static String DBNAME="bb_database";
	private static DataReader instance;
	public static final String OLDDBNAME = "bb_db";
    private SQLiteDatabase db = null;
    /**
     * Group returned by GetLastOpened; null when init could not load a group together with its
     * root account.
     */
    private AccountGroupItem current = null;
    private boolean hasLegacyData = false;
    private DataListener dataListener=null;
    /**
     * Schema version passed to BBSQLiteHelper when the database is opened.
     */
    private static final int CURRENT_VERSION = 3;

    
    /**
     * Synchronized so that concurrent first calls create and initialise only one instance; init
     * finishes before the instance is returned.
     */
    public static synchronized DataReader getInstance() {
        if (instance == null) {
            instance = new DataReader();
            instance.init();
        }
        return instance;
    }

    /**
     * Opens the database, then takes the first AccountGroups row and the Accounts row named root
     * in that group. Any failure, such as getFirst throwing NoSuchElementException on an empty
     * result, leaves current null instead of failing construction.
     */
    private void init() {
        db=new BBSQLiteHelper(BudgetBuddy.getInstance().getApplicationContext(),DBNAME,null,CURRENT_VERSION).getWritableDatabase();
        String[] dataBases=BudgetBuddy.getInstance().databaseList();
        hasLegacyData= Arrays.asList(dataBases).contains(OLDDBNAME);
        try {
            LinkedList<Object> list=this.getFromDB(new AccountGroupItem(), "select id,name,global_id from AccountGroups", null);
            current = (AccountGroupItem) list.getFirst();
            // The group id is concatenated into the SQL, and SQLite's LIKE without wildcards
            // matches 'root' case-insensitively for ASCII letters.
            LinkedList<Object> accs=this.getFromDB(new AccountItem(),"select * from Accounts  where name like 'root' and accountGroupId="+current.id, null);
            current.RootAccount=(AccountItem) accs.getFirst();
            // RootType is a new empty AccountTypeItem and is not read from the database.
            current.RootType= new AccountTypeItem();
        }
        catch(Exception e) {
            current = null;
        }
    }

    public AccountGroupItem GetLastOpened()
    {
        return current;
    }

    /**
     * These three methods pass straight to SQLiteDatabase, so each begin must be paired with an
     * end, and changes are committed only if setTransactionSuccessFul is called before
     * endTransaction.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }
    public void setTransactionSuccessFul() {
        db.setTransactionSuccessful();
    }
    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * Runs the same lookup as init but builds the group in a local variable and assigns current
     * only after the root account is attached, so on failure the previous current stays and the
     * exception is logged.
     */
    public synchronized void reset()
    {
        String[] dataBases=BudgetBuddy.getInstance().databaseList();
        hasLegacyData= Arrays.asList(dataBases).contains(OLDDBNAME);
        try {

            LinkedList<Object> list=this.getFromDB(new AccountGroupItem(), "select id,name,global_id from AccountGroups", null);
            AccountGroupItem group = (AccountGroupItem) list.getFirst();
            LinkedList<Object> accs=this.getFromDB(new AccountItem(),"select * from Accounts  where name like 'root' and accountGroupId="+group.id, null);
            group.RootAccount=(AccountItem) accs.getFirst();
            group.RootType= new AccountTypeItem();
            current = group;

        }
        catch(Exception e) {
            LOG.throwing(e);
        }
    }


    /**
     * Removes no row: it inserts an Actions row with ACTIONTYPE_DELETE for AccountEntry and
     * AccountItem objects only, and returns id. It returns -1 for any other class or if the insert
     * throws.
     */
    private int delete(Object obj, String resource, int id)
    {
        resource.replace("Item", "");
        int result = -1;
        try
        {
            ContentValues values=new ContentValues(3);
            if(obj instanceof AccountEntry) {
                values.put("recourceType", RESOURCE_ACCOUNTENTRY);
            }
            else if(obj instanceof AccountItem) {
                values.put("recourceType", RESOURCE_ACCOUNT);
            }
            else {
                LOG.severe("this resource is undeletable" + obj);
                return -1;
            }
            values.put("resourceId", id);
            values.put("actionType", ACTIONTYPE_DELETE);
            db.insert("Actions","id",values);
            result = id;
        }
        catch(Exception e)
        {
            LOG.throwing(e);
        }

        return result;
    }
    /**
     * Builds the table name from the class name: AccountItem becomes Account, then Accounts; a
     * name ending in y swaps it for ies, so AccountEntry becomes AccountEntries. The row with the
     * matching id is updated, and the result is the number of rows affected, or -1 on an
     * exception.
     */
    private int update(Object obj, String resource, int id, boolean logAction) {
        resource = resource.replace("Item", "");
        int result = -1;
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.append("id=").append(id);

            if (!resource.endsWith("y"))
                result = db.update(resource + "s",
                        this.getFromObject(obj), buffer.toString(), null);
            else {
                StringBuilder builder = new StringBuilder();
                builder.append(resource.substring(0, resource.length() - 1))
                        .append("ies");
                result = db.update(builder.toString(),
                        this.getFromObject(obj), buffer.toString(), null);
            }
            // If obj is none of the listed classes, the Actions row is written without a
            // recourceType value.
            if(logAction) {
                ContentValues values = new ContentValues(3);
                if (obj instanceof AccountGroupItem) {
                    values.put("recourceType", RESOURCE_ACCOUNTGROUP);
                } else if (obj instanceof AccountTypeItem) {
                    values.put("recourceType", RESOURCE_ACCOUNTTYPE);
                } else if (obj instanceof AccountingRuleItem) {
                    values.put("recourceType", RESOURCE_ACCOUNTINGRULE);
                } else if (obj instanceof AccountEntry) {
                    values.put("recourceType", RESOURCE_ACCOUNTENTRY);
                } else if (obj instanceof AccountItem) {
                    values.put("recourceType", RESOURCE_ACCOUNT);
                } else if (obj instanceof AccountMovementItem) {
                    values.put("recourceType", RESOURCE_ACCOUNTMOVEMENT);
                }
                values.put("resourceId", id);
                values.put("actionType", ACTIONTYPE_MODIFY);
                db.insert("Actions", "id", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }
    /**
     * Uses the same table naming as update; for example, AccountGroupItem inserts into
     * AccountGroups. The result is the new row id cast to int, which is -1 when
     * SQLiteDatabase.insert fails. The Actions row is always built but is inserted only when
     * logAction is true.
     */
    private int create(Object obj, String resource, boolean logAction)
    {
        resource = resource.replace("Item", "");
        int result = -1;
        try {

            if(!resource.endsWith("y"))
                result = (int) db.insert(resource+"s", "id",this.getFromObject(obj));
            else {
                StringBuilder builder=new StringBuilder();
                builder.append(resource.substring(0,resource.length()-1)).append("ies");
                result=(int) db.insert(builder.toString(), "id", this.getFromObject(obj));

            }
            ContentValues values=new ContentValues(3);
            if(obj instanceof AccountGroupItem) {
                values.put("recourceType", RESOURCE_ACCOUNTGROUP);
            }
            else if(obj instanceof AccountTypeItem) {
                values.put("recourceType", RESOURCE_ACCOUNTTYPE);
            }
            else if(obj instanceof AccountingRuleItem) {
                values.put("recourceType", RESOURCE_ACCOUNTINGRULE);
            }
            else if(obj instanceof AccountEntry) {
                values.put("recourceType", RESOURCE_ACCOUNTENTRY);
            }
            else if(obj instanceof AccountItem) {
                values.put("recourceType", RESOURCE_ACCOUNT);
            }
            else if(obj instanceof AccountMovementItem) {
                values.put("recourceType", RESOURCE_ACCOUNTMOVEMENT);
            }
            // The resourceId is the id just returned by the insert, so this step must follow it.
            values.put("resourceId",result);
            values.put("actionType", ACTIONTYPE_CREATE);
            if(logAction)
                db.insert("Actions","id",values);
        }
        catch(Exception e)
        {
            LOG.throwing(e);
        }

        return result;

    }


    /**
     * Builds column values from the public static String arrays DBFIELDS and DBMAPPINGS, which
     * must have matching positions. An empty mapping keeps the field name as the column name.
     * Booleans are stored as "1"/"0" and everything else as its toString text. A null field value
     * other than global_id throws a NullPointerException, which aborts the whole save.
     */
    private ContentValues getFromObject(Object obj) throws Exception {

        Class<? extends Object> clazz = obj.getClass();
        Field field = clazz.getField("DBFIELDS");
        String[] fields = (String[]) field.get(null);
        field = clazz.getField("DBMAPPINGS");
        String[] dbMapping = (String[]) field.get(null);

        ContentValues values = new ContentValues();
        // Index i of DBFIELDS pairs with index i of DBMAPPINGS. For example, a field valueDate
        // paired with mapping date is stored under the column date.
        for (int i = 0; i < fields.length; i++) {
            String dbField=dbMapping[i];
            String objField=fields[i];

            // getField finds only public fields, inherited ones included, so every name listed in
            // DBFIELDS must be a public field.
            field = clazz.getField(objField);
            if(dbField.length()>0)
                objField=dbField;
            field.setAccessible(true);

            Object value = field.get(obj);
            // objField has already been replaced by the mapping here, so this check compares
            // against the column name.
            if (value == null && "global_id".equals(objField))
                continue;//a global id not yet given reads back as null and is not set either
            if (value.getClass() == Boolean.class) {
                Boolean toConv = (Boolean) value;
                if (toConv)
                    values.put(objField, "1");
                else
                    values.put(objField, "0");
            } else if ("global_id".equals(objField) & value.toString().length() == 0)
                continue;//don't set empty global ids
            else
                values.put(objField, value.toString());
        }
        return values;
    }

    /**
     * The id must be declared on the object's own class, because getDeclaredField does not search
     * superclasses; only ids above zero are passed on.
     */
    public void delete(Object obj) {

        try
        {
            Class<? extends Object> clazz = obj.getClass();
            String objectName = clazz.getSimpleName();
            Field field = clazz.getDeclaredField("id");
            field.setAccessible(true);
            int id = field.getInt(obj);
            if (id > 0) {
                delete(obj, objectName, id);
            }
            else
            {
                LOG.severe("id field not set on: " + obj);
            }
        }
        catch(Exception e)
        {
            LOG.throwing(e);
        }
    }


    /**
     * An id above zero means an existing row, which is updated. Otherwise a row is created and the
     * new id is written back into the object; that id is -1 if the insert failed. The listener is
     * notified even when the save threw.
     */
    public void save(Object obj,boolean logAction) {
        try {
            Class<? extends Object> clazz = obj.getClass();
            String objectName = clazz.getSimpleName();
            Field field = clazz.getDeclaredField("id");
            field.setAccessible(true);
            int id = field.getInt(obj);
            if (id > 0) {
                update(obj, objectName, id,logAction);
            } else {
                id = create(obj, objectName,logAction);
                field.setInt(obj, id);
            }
        } catch (Exception e) {
            LOG.throwing(e);
        }
        if(dataListener!=null)
            dataListener.dataChanged(logAction);
    }

    /**
     * Records the change in Actions by default.
     */
    public void save(Object obj)
    {
        save(obj, true);
    }

    /**
     * Looks up a row by global_id using LIKE with a bound parameter, so % and _ in the argument
     * act as wildcards. It handles only AccountItem and AccountEntry, and returns null for other
     * classes, for no match, or on any error.
     */
    public Object get(Object toPopulate,String global_id)
    {
        LinkedList<Object> accounts = null;
        Object obj=null;
        if (toPopulate instanceof AccountItem) {
            AccountItem account = (AccountItem) toPopulate;
            try
            {
                accounts = getFromDB( account,"select * from Accounts where global_id like ?", new String[]{global_id});
                obj=accounts.getFirst();
            }
            catch(Exception e)
            {

            }
        }
        else if (toPopulate instanceof AccountEntry) {
            AccountEntry entry = (AccountEntry) toPopulate;
            try
            {
                // The date column is aliased to valueDate so that getFromDB finds a field of that
                // name.
                accounts = getFromDB(entry,"select id, global_id, title, date as valueDate,amount,accountGroupId,creationTime from AccountEntries where global_id like ?",new String[]{global_id});
                obj=accounts.getFirst();
            }
            catch(Exception e)
            {

            }
        }
        return obj;
    }

    /**
     * Returns the first row with this id, or null when nothing is found or the class is not
     * handled.
     */
    public Object get(Object toPopulate,int id)
    {
        LinkedList<Object> accounts = null;
        StringBuilder buffer;
        Object o=null;
        if (toPopulate instanceof AccountItem) {
            AccountItem account = (AccountItem) toPopulate;
            buffer = new StringBuilder();
            buffer.append("select * from Accounts where id=").append(id);
            try
            {
                accounts = getFromDB( account, buffer.toString(), null);
                o=accounts.getFirst();
            }
            catch(Exception e)
            {
                return o;
            }
        }
        else if (toPopulate instanceof AccountEntry) {
            AccountEntry entry = (AccountEntry) toPopulate;
            buffer = new StringBuilder();
            // This query selects no id column, so the id is set on the result afterwards.
            buffer.append("select title, date as valueDate,amount,accountGroupId,creationTime,global_id from AccountEntries where id=").append(id);
            try
            {
                accounts = getFromDB(entry, buffer.toString(), null);
                o=accounts.getFirst();
            }
            catch(Exception e)
            {
                return o;
            }
        }
        else if(toPopulate instanceof AccountTypeItem) {
            AccountTypeItem accountType = (AccountTypeItem) toPopulate;
            buffer = new StringBuilder();
            buffer.append("select * from AccountTypes where id=").append(id);
            try
            {
                accounts = getFromDB( accountType, buffer.toString(), null);
                o=accounts.getFirst();
            }
            catch(Exception e)
            {
                return o;
            }
        }
        if(toPopulate instanceof AccountingRuleItem) {
            AccountingRuleItem accRule = (AccountingRuleItem) toPopulate;
            buffer = new StringBuilder();
            buffer.append("select * from AccountingRules where id=").append(id);
            try
            {
                accounts = getFromDB( accRule, buffer.toString(), null);
                o=accounts.getFirst();
            }
            catch(Exception e)
            {
                return o;
            }
        }
        // Writes the requested id onto the result. When o is null, the resulting
        // NullPointerException is caught and logged, and null is returned.
        try {
            Field idField = o.getClass().getDeclaredField("id");
            idField.setAccessible(true);
            idField.setInt(o, id);
        }
        catch(Exception e) {
            LOG.throwing(e);
        }
        return o;
    }

    /**
     * Lists the children of parent within the group, or the children of the group's root account
     * when parent is null; for that case group.RootAccount must be set, as init and reset do.
     * Returns null on a query error and an empty list when nothing matches.
     */
    public LinkedList<Object> getAccounts(AccountGroupItem group,AccountItem parent)
    {
        LinkedList<Object> list = null;
        StringBuilder builder = new StringBuilder();
        builder.append("select * from Accounts where accountGroupId=").append(group.id);
        builder.append(" and parentAccountId=");
        if(parent==null)
            builder.append(group.RootAccount.getId());
        else
            builder.append(parent.getId());
        try
        {
            list = this.getFromDB(new AccountItem(), builder.toString(), null);
        }
        catch(Exception e)
        {

        }
        return list;
    }
    public LinkedList<Object> getAccounts(AccountGroupItem group,AccountItem parent,String statement)
    {
        LinkedList<Object> list = null;
        StringBuilder builder = new StringBuilder();
        if(parent==null) {
            // Without a parent, only top-level accounts whose type is named expenses or income are
            // listed. The columns are named explicitly so each one maps to an AccountItem field
            // despite the join.
            builder.append("select ac.id,ac.name,ac.balance,ac.hidden,ac.disabled,ac.accountGroupId,ac.parentAccountId,ac.type,ac.global_id from Accounts ac left join AccountTypes at on ac.type=at.id  where (at.name like 'expenses' or at.name like 'income') and accountGroupId=").append(group.id);
            builder.append(" and parentAccountId=");
        }
        else {
            builder.append("select * from Accounts where accountGroupId=").append(group.id);
            builder.append(" and parentAccountId=");
        }
        if(parent==null)
            builder.append(group.RootAccount.getId());
        else
            builder.append(parent.getId());
        try
        {
            list = this.getFromDB(new AccountItem(), builder.toString(), null);
        }
        catch(Exception e)
        {
           LOG.throwing(e);
        }
        return list;
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sqlQuery,String[] params){
        return db.rawQuery(sqlQuery, params);
    }

    public SQLiteDatabase GetDB()
    {
        return db;
    }

    /**
     * Creates one instance per row with newInstance, so the class needs an accessible no-argument
     * constructor. Every result column needs a field of the same name: global_id is found with
     * getField (public, possibly inherited) and all other columns with getDeclaredField on the
     * class itself. Values are converted by field type; any other field type receives the column's
     * string value.
     */
    public LinkedList<Object> getFromDB(Object toPopulate,String sqlQuery,String[] params) throws Exception
    {
        Cursor cursor = db.rawQuery(sqlQuery,params);
        String[] columns = cursor.getColumnNames();
        LinkedList<Object> list = new LinkedList<Object>();
        while(cursor.moveToNext()) {
            Class<? extends Object> clazz = toPopulate.getClass();
            Object toAdd = clazz.newInstance();
            for(String column: columns) {
                Field field;
                if("global_id".equals(column))
                    field = clazz.getField(column);
                else
                    field = clazz.getDeclaredField(column);
                field.setAccessible(true);

                if(field.getType()==int.class) {
                    field.setInt(toAdd, cursor.getInt(cursor.getColumnIndex(column)));
                }
                else if(field.getType()==double.class) {
                    field.setDouble(toAdd,cursor.getDouble(cursor.getColumnIndex(column)));
                }
                else if(field.getType()==long.class) {
                    field.setLong(toAdd, cursor.getLong(cursor.getColumnIndex(column)));
                }
                else if(field.getType()==boolean.class) {
                    int val = cursor.getInt(cursor.getColumnIndex(column));
                    // A stored 1 becomes true and a stored 0 becomes false, matching how
                    // getFromObject writes booleans.
                    if (val > 0)
                        field.setBoolean(toAdd, true);
                    else
                        field.setBoolean(toAdd, false);
                }
                else {
                    field.set(toAdd, cursor.getString(cursor.getColumnIndex(column)));
                }
            }
            list.add(toAdd);
        }
        cursor.close();
        return list;
    }
    /**
     * True when the database list held OLDDBNAME at the last init or reset.
     */
    public boolean hasLegacyData()
    {
        return hasLegacyData;
    }
    /**
     * Holds a single listener: setting a new one replaces the previous one, and null stops
     * notifications.
     */
    public void setDataListener(DataListener listener)
    {
        dataListener = listener;
    }

}
