/*
 * Keeps the signed-in user's profile and the user's devices in a local SQLite database called
 * "im", with one table for each. Each record is an array of strings: InfItem holds 32 entries and
 * Device holds 52. Entry n is stored in a TEXT column named PARAMn, so array positions and columns
 * stay in step only while the index constants and PARAM_COUNT values match the schema. Writes run
 * under a single static lock and save a record by first counting rows with the same key, then
 * inserting or updating. Reads do not take the lock and return null or an empty Vector when
 * nothing matches or a query fails.
 */
package cn.com.telnetor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.Vector;

public class DbManager extends SQLiteOpenHelper {
	/**
	 * Static, so every DbManager instance shares this one lock for its writes.
	 */
	private static Object mThreadLock = new Object();
	private static final String DATABASE_NAME = "im";
	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this, and onUpgrade
	 * erases both tables, so raising it wipes all saved users and devices.
	 */
	private static final int DATABASE_VERSION = 17;

	public static final String TABLE_A_NAME = "t_user";
	public static final String TABLE_B_NAME = "t_device";

	/**
	 * Column prefix; array index n is stored in column PARAMn, for example mUserId (0) in PARAM0
	 * and Device.mDeviceId (1) in PARAM1.
	 */
	public static final String COL_NAME = "PARAM";

	public static final String DEVICETASKTYPE_DS = "0";
	public static final String DEVICETASKTYPE_JG = "1";

	/**
	 * Profile record. Each static int is an index into mParams and also the number of the PARAM
	 * column that stores it.
	 */
	public static class InfItem implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Sets both the array length and the number of columns onCreate builds; a new index must
		 * stay below this value or reads and writes will miss it.
		 */
		public static final int PARAM_COUNT = 32;

		public static final int mUserId = 0;
		public static final int mPassword = 1;
		public static final int mNick = 2;
		public static final int mIcon_url = 3;
		public static final int mEmail = 4;
		public static final int mMobile = 5;
		public static final int mTaobaoid = 6;

		public static final int mRemark = 7;
		public static final int mExtra = 8;
		public static final int mCareer = 9;
		public static final int mVip = 10;
		public static final int mAddress = 11;
		public static final int mName = 12;
		public static final int mAge = 13;

		public static final int mGender = 14;
		public static final int mWechat = 15;
		public static final int mQQ = 16;
		public static final int mWeibo = 17;
		public static final int mFirstName = 18;
		public static final int mPinYin = 19;
		public static final int mStatus = 20;

		public static final int mSignature = 21;
		public static final int mMaster = 22;

		public static final int mIsFriend = 23;
		public static final int mIsFriendApply = 24;
		public static final int mIsFriendMessage = 25;
		/**
		 * Every entry starts as an empty string, but entries read back from the database are null
		 * where the column holds SQL NULL.
		 */
		public String mParams[] = new String[PARAM_COUNT];

		public static final int mLoginType = 26;
		public static final int mToken = 27;
		public static final int mLoginUserName = 28;
		public static final int mLoginPassword = 29;

		public static final int mOpenid = 30;
		public static final int mPhoneArea = 31;// 区域号，86、1等

		public InfItem() {
			for (int i = 0; i < mParams.length; i++) {
				mParams[i] = "";
			}
		}

		/**
		 * Writes a fixed subset of fields, 19 of the 32, as name=value pairs with the separator
		 * after each pair except the last. For example, "&" gives "userid=…&password=…&…&weibo=…".
		 * Fields such as mMaster and mToken are not included.
		 */
		public String getInfItemString(String separator) {
			StringBuffer result = new StringBuffer();

			result.append("userid=" + mParams[mUserId] + separator);

			result.append("password=" + mParams[mPassword] + separator);
			result.append("nick=" + mParams[mNick] + separator);
			result.append("icon_url=" + mParams[mIcon_url] + separator);
			result.append("email=" + mParams[mEmail] + separator);
			result.append("mobile=" + mParams[mMobile] + separator);
			result.append("taobaoid=" + mParams[mTaobaoid] + separator);

			result.append("remark=" + mParams[mRemark] + separator);
			result.append("extra=" + mParams[mExtra] + separator);
			result.append("career=" + mParams[mCareer] + separator);
			result.append("vip=" + mParams[mVip] + separator);
			result.append("address=" + mParams[mAddress] + separator);
			result.append("name=" + mParams[mName] + separator);
			result.append("age=" + mParams[mAge] + separator);

			result.append("gender=" + mParams[mGender] + separator);
			result.append("wechat=" + mParams[mWechat] + separator);
			result.append("qq=" + mParams[mQQ] + separator);
			result.append("logintype=" + mParams[mLoginType] + separator);
			// weibo comes last and gets no trailing separator, although its index is lower than
			// logintype's.
			result.append("weibo=" + mParams[mWeibo]);
			return result.toString();
		}
	}

	/**
	 * Device record, stored the same way as InfItem, but keyed by mDeviceId (column PARAM1) rather
	 * than by index 0.
	 */
	public static class Device implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Fixes the column count of t_device; indices 0 to 51 are all in use.
		 */
		public static final int PARAM_COUNT = 52;

		public static final int mDeviceName = 0;
		public static final int mDeviceId = 1;
		public static final int mDeviceDetails = 2;
		public static final int mDevice_url = 3;
		public static final int mDeviceType = 4;
		public static final int mDeviceUserId = 5;
		public static final int mDeviceUserNick = 6;
		public static final int mDeviceHealth = 7;
		public static final int mDeviceTemp = 8;
		public static final int mDeviceHumidity = 9;
		public static final int mDeviceWaterLine = 10;
		public static final int mDeviceLighting = 11;
		public static final int mDeviceSoilmoisture = 12;
		public static final int mDeviceAirpollution = 13;
		public static final int mDeviceUltraviolet = 14;
		public static final int mDeviceBodyinduction = 15;
		public static final int mDeviceVcc1control = 16;
		public static final int mDeviceVcc2control = 17;
		public static final int mDeviceSound = 18;
		public static final int mDeviceColor = 19;
		public static final int mDeviceW = 20;
		public static final int mDeviceModel = 21;
		public static final int mDeviceState = 22;
		public static final int mDeviceAutoLight = 23;
		public static final int mDeviceWaterAlarm = 24;
		public static final int mDeviceWaterLoving = 25;
		public static final int mDeviceAutoWatering = 26; // 自动浇花
		public static final int mDeviceFatigueWarning = 27;
		public static final int mDeviceVolume = 28;
		public static final int mDeviceSoilMoistureAlarm = 29; // 土壤湿度报警模式
		public static final int mDeviceVcc3control = 30; // 手机下面接口4的控制
		public static final int mDeviceVcc4control = 31;// 手机下面接口5的控制
		public static final int mDeviceVcc1name = 32;
		public static final int mDeviceVcc2name = 33;
		public static final int mDeviceVcc3name = 34;
		public static final int mDeviceVcc4name = 35;

		public static final int mDeviceD = 36;
		public static final int mDeviceL = 37;
		public static final int mDeviceJ = 38;// 闹钟
		public static final int mDeviceSoilTemp = 39; // 土壤温度
		public static final int mDeviceTaskType = 40;// 计划
		public static final int mDeviceK1DongLi = 41; // K1控制电动内容
		public static final int mDeviceK2DongLi = 42; // K2控制电动内容
		public static final int mDeviceK3DongLi = 43; // K3控制电动内容
		public static final int mDeviceK4DongLi = 44; // K4控制电动内容

		// 搅水设备
		public static final int mDeviceYanDu = 45; // 盐度
		public static final int mDeviceTDS = 46; // TDS
		public static final int mDeviceCO2 = 47; // CO2
		public static final int mDevicePH = 48;
		public static final int mDeviceDianDao = 49;
		public static final int mDeviceTimeZone = 50;// 时区

		public static final int mDeviceClass = 51;

		public String mParams[] = new String[PARAM_COUNT];

		/**
		 * These two arrays are not columns, so the database methods here neither store nor restore
		 * them.
		 */
		public byte[] mJobs;
		public byte[] mJobs2;

		public Device() {
			for (int i = 0; i < mParams.length; i++) {
				mParams[i] = "";
			}
		}
	}

	public DbManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds both tables from the PARAM_COUNT loops, so the schema always matches the array
	 * lengths. An SQLException is only printed, and the tables may then not exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Produces "(PARAM0 TEXT primary key,PARAM1 TEXT,…,PARAM31 TEXT )"; the closing
		// parenthesis goes after the last column instead of a comma.
		String string_col = "(";
		for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
			string_col += COL_NAME + Integer.toString(i);
			if (i == InfItem.mUserId) {
				string_col += " TEXT primary key";
			} else {
				string_col += " TEXT";
			}
			if (i == InfItem.PARAM_COUNT - 1) {
				string_col += " )";
			} else {
				string_col += ",";
			}
		}

		// Same construction for devices, except that the primary key is PARAM1 (mDeviceId).
		String string_col2 = "(";
		for (int i = 0; i < Device.PARAM_COUNT; i++) {
			string_col2 += COL_NAME + Integer.toString(i);
			if (i == Device.mDeviceId) {
				string_col2 += " TEXT primary key";
			} else {
				string_col2 += " TEXT";
			}
			if (i == Device.PARAM_COUNT - 1) {
				string_col2 += " )";
			} else {
				string_col2 += ",";
			}
		}
		String create_tablea = "Create table " + TABLE_A_NAME + string_col;
		String create_tableb = "Create table " + TABLE_B_NAME + string_col2;

		try {
			db.execSQL(create_tablea);
			db.execSQL(create_tableb);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not migrate any data: both tables are dropped and rebuilt empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL(" DROP TABLE IF EXISTS " + TABLE_A_NAME);
			db.execSQL(" DROP TABLE IF EXISTS " + TABLE_B_NAME);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs even when a DROP failed, so the CREATE statements may then hit a table that already
		// exists.
		onCreate(db);
	}

	/**
	 * Saves the item keyed by mParams[mUserId]: it inserts a new row when no row has that key,
	 * otherwise it overwrites all 32 columns of the existing row. Holding the lock keeps the count
	 * and the following write together against other writers in this class.
	 */
	public void Insert(InfItem item) {
		synchronized (mThreadLock) {
			try {
				SQLiteDatabase db = this.getWritableDatabase();

				String sql = "SELECT COUNT(*) FROM " + TABLE_A_NAME
						+ " WHERE " + COL_NAME
						+ Integer.toString(InfItem.mUserId) + "=? ";

				// String.valueOf turns a null key into the text "null", so the lookup then
				// searches for that literal.
				Cursor cursor = db.rawQuery(sql, new String[] { String
						.valueOf(item.mParams[InfItem.mUserId]) });

				int count = 0;
				cursor.moveToFirst();
				// COUNT(*) always returns one row; this check only guards the read.
				if (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
				}
				cursor.close();

				// In the insert branch ContentValues stores null entries as SQL NULL, while the
				// update branch below binds them as the text "null".
				if (count == 0) {
					ContentValues initalValues = new ContentValues();
					for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
						initalValues.put(COL_NAME + Integer.toString(i),
								item.mParams[i]);
					}

					db.insert(TABLE_A_NAME, null, initalValues);
				} else {
					String string = "";
					// one bound value per column plus one for the WHERE clause
					Object[] args = new Object[InfItem.PARAM_COUNT + 1];
					for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
						string += COL_NAME + Integer.toString(i);
						string += "=?";
						args[i] = String.valueOf(item.mParams[i]);
						if (i != InfItem.PARAM_COUNT - 1) {
							string += ", ";
						}
					}
					// The last placeholder is the WHERE key. The key is also rewritten in the SET
					// list with the same value, so the row keeps its identity.
					args[InfItem.PARAM_COUNT] = String
							.valueOf(item.mParams[InfItem.mUserId]);

					sql = "UPDATE " + TABLE_A_NAME + " SET " + string
							+ " WHERE " + COL_NAME
							+ Integer.toString(InfItem.mUserId) + "=? ";

					db.execSQL(sql, args);
				}
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the profile whose PARAM0 equals userid, or null when there is none or the query
	 * throws. It reads through the writable handle without the lock.
	 */
	public InfItem GetData(String userid) {
		String col_names = "";
		for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
			col_names += COL_NAME + Integer.toString(i);
			if (i != InfItem.PARAM_COUNT - 1) {
				col_names += ",";
			}
		}
		// Columns are listed in index order, so cursor column i maps straight to mParams[i].
		String sql = "SELECT " + col_names + " FROM " + TABLE_A_NAME
				+ " WHERE " + COL_NAME + Integer.toString(InfItem.mUserId)
				+ "=? ";
		InfItem item = null;
		try {
			Cursor cursor = this.getWritableDatabase().rawQuery(sql,
					new String[] { String.valueOf(userid) });

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				item = new InfItem();
				for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
					item.mParams[i] = cursor.getString(i);
				}

			}

			cursor.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns every row whose PARAM22 (mMaster) is not '2', in no set order. In SQL, NULL != '2'
	 * is not true, so rows with a NULL master flag are left out as well.
	 */
	public Vector<InfItem> GetFriendData() {
		Vector<InfItem> Vector = new Vector<InfItem>();

		String col_names = "";
		for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
			col_names += COL_NAME + Integer.toString(i);
			if (i != InfItem.PARAM_COUNT - 1) {
				col_names += ",";
			}
		}
		String sql = "SELECT " + col_names + " FROM " + TABLE_A_NAME
				+ " WHERE " + COL_NAME + Integer.toString(InfItem.mMaster)
				+ "!='2' ";
		try {
			Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				InfItem item = new InfItem();
				for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
					item.mParams[i] = cursor.getString(i);
				}
				Vector.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}

		return Vector;
	}

	/**
	 * Returns the first row with mMaster equal to '0', or null. There is no ORDER BY, so when
	 * several rows qualify the pick is up to SQLite.
	 */
	public InfItem GetMasterData() {
		String col_names = "";
		for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
			col_names += COL_NAME + Integer.toString(i);
			if (i != InfItem.PARAM_COUNT - 1) {
				col_names += ",";
			}
		}
		String sql = "SELECT " + col_names + " FROM " + TABLE_A_NAME
				+ " WHERE " + COL_NAME + Integer.toString(InfItem.mMaster)
				+ "='0' ";
		InfItem item = null;
		try {
			Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				item = new InfItem();
				for (int i = 0; i < InfItem.PARAM_COUNT; i++) {
					item.mParams[i] = cursor.getString(i);
				}

			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Empties the user table and keeps the device table.
	 */
	public void DeleteAll() {
		synchronized (mThreadLock) {
			String sql;
			sql = "DELETE FROM " + TABLE_A_NAME;
			try {
				this.getWritableDatabase().execSQL(sql);
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every row whose mMaster is not '0', which leaves the master row in place. Rows with
	 * a NULL master flag also stay, because the comparison is not true for them.
	 */
	public void DeleteAllFriend() {
		synchronized (mThreadLock) {
			String sql = "DELETE FROM " + TABLE_A_NAME + " WHERE " + COL_NAME
					+ Integer.toString(InfItem.mMaster) + "!='0' ";
			try {
				this.getWritableDatabase().execSQL(sql);
			} catch (SQLException e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * Deletes the user with this PARAM0 value and then blocks the calling thread for about 3
	 * seconds.
	 */
	public void Delete(String userid) { // 修改数据库
		synchronized (mThreadLock) {
			String sql = "DELETE FROM " + TABLE_A_NAME + " WHERE " + COL_NAME
					+ Integer.toString(InfItem.mUserId) + "=? ";
			try {
				this.getWritableDatabase().execSQL(sql,
						new Object[] { String.valueOf(userid) });
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The wait starts after the lock is released, so other writers are not held up. An
		// interrupt ends the wait early and is dropped.
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Removes the device whose PARAM1 matches, then blocks the caller for about 3 seconds outside
	 * the lock, as Delete does.
	 */
	public void DeleteDevice(String deviceid) { // 修改数据库
		synchronized (mThreadLock) {
			String sql = "DELETE FROM " + TABLE_B_NAME + " WHERE " + COL_NAME
					+ Integer.toString(Device.mDeviceId) + "=? ";
			try {
				this.getWritableDatabase().execSQL(sql,
						new Object[] { String.valueOf(deviceid) });
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}

	}

	public void DeleteAllDevice() {
		synchronized (mThreadLock) {
			String sql;
			sql = "DELETE FROM " + TABLE_B_NAME;
			try {
				this.getWritableDatabase().execSQL(sql);
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a device by PARAM1 and returns null when it is not found; mJobs and mJobs2 stay
	 * null on the result.
	 */
	public Device GetDevice(String deviceId) {
		String col_names = "";
		for (int i = 0; i < Device.PARAM_COUNT; i++) {
			col_names += COL_NAME + Integer.toString(i);
			if (i != Device.PARAM_COUNT - 1) {
				col_names += ",";
			}
		}
		String sql = "SELECT " + col_names + " FROM " + TABLE_B_NAME
				+ " WHERE " + COL_NAME + Integer.toString(Device.mDeviceId)
				+ "=? ";
		Device item = null;
		try {
			Cursor cursor = this.getWritableDatabase().rawQuery(sql,
					new String[] { String.valueOf(deviceId) });

			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				item = new Device();
				for (int i = 0; i < Device.PARAM_COUNT; i++) {
					item.mParams[i] = cursor.getString(i);
				}

			}

			cursor.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Reads all device rows into new Device objects. An SQLException yields whatever was collected
	 * up to that point, which may be none.
	 */
	public Vector<Device> GetDeviceData() {
		Vector<Device> Vector = new Vector<Device>();

		String col_names = "";
		for (int i = 0; i < Device.PARAM_COUNT; i++) {
			col_names += COL_NAME + Integer.toString(i);
			if (i != Device.PARAM_COUNT - 1) {
				col_names += ",";
			}
		}
		String sql = "SELECT " + col_names + " FROM " + TABLE_B_NAME;
		try {
			Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Device item = new Device();
				for (int i = 0; i < Device.PARAM_COUNT; i++) {
					item.mParams[i] = cursor.getString(i);
				}
				Vector.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}

		return Vector;
	}

	/**
	 * Saves a device keyed by mParams[mDeviceId] in the same count-then-insert-or-update way as
	 * Insert, covering all 52 columns.
	 */
	public void InsertDevice(Device item) {
		synchronized (mThreadLock) {
			try {
				SQLiteDatabase db = this.getWritableDatabase();

				String sql = "SELECT COUNT(*) FROM " + TABLE_B_NAME
						+ " WHERE " + COL_NAME
						+ Integer.toString(Device.mDeviceId) + "=? ";

				Cursor cursor = db.rawQuery(sql, new String[] { String
						.valueOf(item.mParams[Device.mDeviceId]) });

				int count = 0;
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
				}
				cursor.close();

				if (count == 0) {
					ContentValues initalValues = new ContentValues();
					for (int i = 0; i < Device.PARAM_COUNT; i++) {
						initalValues.put(COL_NAME + Integer.toString(i),
								item.mParams[i]);
					}

					db.insert(TABLE_B_NAME, null, initalValues);
				} else {
					String string = "";
					// one bound value per column plus one for the WHERE clause
					Object[] args = new Object[Device.PARAM_COUNT + 1];
					for (int i = 0; i < Device.PARAM_COUNT; i++) {
						string += COL_NAME + Integer.toString(i);
						string += "=?";
						args[i] = String.valueOf(item.mParams[i]);
						if (i != Device.PARAM_COUNT - 1) {
							string += ", ";
						}
					}
					// Binds the WHERE placeholder at index 52, one past the last column value.
					args[Device.PARAM_COUNT] = String
							.valueOf(item.mParams[Device.mDeviceId]);

					sql = "UPDATE " + TABLE_B_NAME + " SET " + string
							+ " WHERE " + COL_NAME
							+ Integer.toString(Device.mDeviceId) + "=? ";
					db.execSQL(sql, args);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
