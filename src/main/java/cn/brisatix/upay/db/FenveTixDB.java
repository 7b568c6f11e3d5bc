/*
 * Keeps a local SQLite table of Data records, one row per record in the single fenvetix table.
 * insert writes a Data, query reads every row back into new Data objects, and delete removes a row
 * by its _id. SyncService uses query and delete to drain the table after uploads. The column-name
 * constants repeat the names in the CREATE TABLE statement, so the two must change together.
 */
package cn.brisatix.upay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FenveTixDB extends SQLiteOpenHelper {
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which discards every stored
	 * row.
	 */
	private static final String DATABASE_NAME = "shouqianba.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "fenvetix";
	
	public static final String ID = "_id";  //主键ID
	public static final String BRISATIX_STORE_ID = "brisatix_store_id"; // 收钱吧门店ID
	public static final String BRISATIX_APP_ID = "brisatix_app_id"; // 收钱吧appID
	public static final String BRISATIX_APP_KEY = "brisatix_app_key"; // 收钱吧appKey
	public static final String BRISATIX_ORDER_SN = "brisatix_order_sn"; //收钱吧订单号
	public static final String ORDER_PAY_DETAIL = "order_pay_detail"; //订单支付结果
	public static final String TYPE = "type";
	public static final String OPERATOR = "operator"; //操作员
	public static final String REMARK = "remark";
	
	public FenveTixDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first means the CREATE below cannot fail on an existing table when onUpgrade
		// calls this method.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		// _id autoincrements, so the ids of deleted rows are not handed out again. Every other
		// column is text, including type, which holds an enum constant name.
		sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER primary key autoincrement, brisatix_store_id text, brisatix_app_id text,brisatix_app_key text,brisatix_order_sn text,order_pay_detail text,type text,operator text,remark text);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change throws away all queued rows rather than migrating them.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * Returns every row and column with no ordering. The caller owns the cursor and must close it,
	 * as query does.
	 */
	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}
	
	/**
	 * Returns the new row id, or -1 if SQLite rejects the row.
	 */
	public long insert(Data data) {
		
		LogUtil.e(TAG, "-------insert----");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(BRISATIX_STORE_ID, data.getBrisatix_store_id());
		cv.put(BRISATIX_APP_ID,data.getBrisatix_app_id());
		cv.put(BRISATIX_APP_KEY,data.getBrisatix_app_key());
		cv.put(BRISATIX_ORDER_SN, data.getBrisatix_order_sn());
		cv.put(ORDER_PAY_DETAIL, data.getOrder_pay_detail());
		// data.getType() must be non-null here, because name() is called on it. query turns the
		// stored name back with valueOf.
		cv.put(TYPE, data.getType().name());
		cv.put(OPERATOR, data.getOperator());
		cv.put(REMARK, data.getRemark());
		
		long row = db.insert(TABLE_NAME, null, cv);
		LogUtil.e(TAG, "-------insert:success---");
		return row;
	}
	
	/**
	 * An id that matches no row deletes nothing and raises no error.
	 */
	public void delete(int id) {
		LogUtil.e(TAG, "-------delete----");
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue = { Integer.toString(id) };
		db.delete(TABLE_NAME, where, whereValue);
		LogUtil.e(TAG, "-------delete-success---");
	}
	
	public void update(int id, Data data) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue = { Integer.toString(id) };
		
		ContentValues cv = new ContentValues();
		
		db.update(TABLE_NAME, cv, where, whereValue);
		
		
	}
	
	/**
	 * Closes the cursor in finally, even when a read throws. A null or empty type column leaves
	 * the type unset. A name that valueOf does not recognise throws and ends the whole query.
	 */
	public List<Data> query() {
		List<Data> list = new ArrayList<>();
		Cursor cursor = select();
		try {
			while (cursor.moveToNext()) {
				Data data = new Data();
				data.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				data.setBrisatix_store_id(cursor.getString(cursor.getColumnIndex(BRISATIX_STORE_ID)));
				data.setBrisatix_app_id(cursor.getString(cursor.getColumnIndex(BRISATIX_APP_ID)));
				data.setBrisatix_app_key(cursor.getString(cursor.getColumnIndex(BRISATIX_APP_KEY)));
				data.setBrisatix_order_sn(cursor.getString(cursor.getColumnIndex(BRISATIX_ORDER_SN)));
				data.setOrder_pay_detail(cursor.getString(cursor.getColumnIndex(ORDER_PAY_DETAIL)));
				String enumStr = cursor.getString(cursor.getColumnIndex(TYPE));
				if (enumStr != null && !"".equals(enumStr)) {
					data.setType(MsgInfo.MposCheckoutType.valueOf(enumStr));
				}
				data.setOperator(cursor.getString(cursor.getColumnIndex(OPERATOR)));
				data.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
				list.add(data);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
