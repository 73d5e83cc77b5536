/*
 * Holds the app-wide state of a signed-in session as a lazily created singleton: the user profile,
 * friend, device and message lists, and fixed groups of device type codes. init must run once with
 * a Context before getInstance; the private constructor fills the type-code lists, opens the
 * database helper, creates the UDP receiver thread and builds a main-thread Runnable. Start posts
 * that Runnable, which every 10 seconds fires five HTTP fetches once a user id and password are
 * set. Each fetch callback parses the JSON reply, rebuilds or merges its Vector (friends and
 * devices also go to the database), updates the summary rows in mMessageVector and notifies any
 * adapter that is registered. Stop cancels the loop, closes the control helper and clears the
 * lists, the database rows and the profile.
 */
package cn.com.telnetor.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.BegDeviceFriendAdapter;
import cn.com.telnetor.adapter.DeviceGridAdapter;
import cn.com.telnetor.adapter.FindFriendAdapter;
import cn.com.telnetor.adapter.FriendAdapter;
import cn.com.telnetor.adapter.MessageAdapter;
import cn.com.telnetor.adapter.UndeciedDeviceAdapter;
import cn.com.telnetor.entity.BegDevice;
import cn.com.telnetor.entity.Message;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DevicesControlUtil;
import cn.com.telnetor.util.PinYinUtil;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.SortUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.util.TypeFormatUtil;
import cn.com.telnetor.util.UDPReceiveSocketService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局应用管理类
 */
public class GlobalManager {
    // 懒汉式单例模型，将构造函数设为private

    // 声明一个静态对象，不需要立即实例话对象
    private static volatile GlobalManager instance;
    /**
     * Assigned in the constructor, so it is the same object as instance; every callback below
     * reaches shared state through it, and it stays null until init has run.
     */
    public static GlobalManager ma = null;//旧方法引用

    /**
     * All the static code lists below start empty and are filled only by setTypes, which the
     * constructor calls. Because setTypes only appends, calling it again would add each code a
     * second time.
     */
    public static List<String> taskMode = new ArrayList<>();//包含定时类型
    /**
     * Codes are stored as decimal text, so a lookup with contains must pass a String such as "86";
     * an Integer never matches an element of a List<String>.
     */
    public static List<String> noOtherSet = new ArrayList<>();
    /**
     * deviceShowType1 to deviceShowType7 form seven disjoint groups: no code added in setTypes
     * appears in two of them.
     */
    public static List<String> deviceShowType1 = new ArrayList<>();
    public static List<String> deviceShowType2 = new ArrayList<>();
    public static List<String> deviceShowType3 = new ArrayList<>();
    public static List<String> deviceShowType4 = new ArrayList<>();
    public static List<String> deviceShowType5 = new ArrayList<>();
    public static List<String> deviceShowType6 = new ArrayList<>();
    public static List<String> deviceShowType7 = new ArrayList<>();
    /**
     * taskJobType1 to taskJobType3 are disjoint, but taskJobType4 overlaps them. For example, "90"
     * is in both taskJobType2 and taskJobType4, and "5" is in both as well.
     */
    public static List<String> taskJobType1 = new ArrayList<>();
    public static List<String> taskJobType2 = new ArrayList<>();
    public static List<String> taskJobType3 = new ArrayList<>();
    public static List<String> taskJobType4 = new ArrayList<>();
    /**
     * Every code placed here is also in taskMode; taskMode additionally holds "86" and "88".
     */
    public static List<String> hasPumpType = new ArrayList<>();
    /**
     * linkType1 to linkType5 are disjoint. Together they hold every code in noOtherSet except "3",
     * and they add "1", which noOtherSet lacks.
     */
    public static List<String> linkType1 = new ArrayList<>();
    public static List<String> linkType2 = new ArrayList<>();
    public static List<String> linkType3 = new ArrayList<>();
    public static List<String> linkType4 = new ArrayList<>();
    public static List<String> linkType5 = new ArrayList<>();
    public static List<String> hasCheckDevice = new ArrayList<>();

    /**
     * A Thread object, as its use of isAlive, getState and start shows. BeginUdpRecieve swaps in a
     * new object once this one has run, so a reference copied from this field earlier can point to
     * a finished thread.
     */
    public UDPReceiveSocketService mUDPSocket;
    /**
     * Rebuilt on each parsed getFriend reply. It holds the user's own profile object, marked
     * mMaster "0", next to friends marked "1".
     */
    public Vector<DbManager.InfItem> mFriendVector= new Vector<DbManager.InfItem>();//好友信息
    /**
     * Rebuilt by getUndecidedFriend. Entries are marked mMaster "2" and are also written to the
     * database.
     */
    public Vector<DbManager.InfItem> mUndecidedVector=new Vector<DbManager.InfItem>();//待处理的好友
    /**
     * Unlike the other lists, getDevice merges this one in place: matching Device objects are
     * updated, new ones appended and unlisted ones removed, so existing entries keep their
     * identity across refreshes.
     */
    public Vector<DbManager.Device> mDeviceVector = new Vector<DbManager.Device>();//自己的设备
    /**
     * Filled only from the deviceundecided reply and never written to the database.
     */
    public Vector<DbManager.Device> mUndecidedDeviceVector = new Vector<DbManager.Device>();//待接受的设备
    /**
     * Filled only from the devicebeglist reply; the adapter passed to getBegDevice is notified
     * after each rebuild.
     */
    public Vector<BegDevice> mBegDeviceVector = new Vector<BegDevice>();//被请求的设备
    public DevicesControlUtil mControlUtil=null;//控制服务类
    /**
     * getDevice clears and refills this before its removal pass; any device in mDeviceVector whose
     * id is missing here is dropped.
     */
    public Vector<String> mListedDeviceIds = new Vector<String>();//最近一次设备列表请求返回的设备ID
    /**
     * The three pending-list callbacks find their summary row by comparing getName with a
     * localized string resource. They add a row only when none matches. Stop does not clear this
     * list.
     */
    public Vector<Message> mMessageVector=new Vector<Message>();//消息界面
    /**
     * Holds the application context rather than the one passed to init, so the long-lived
     * singleton does not keep an Activity alive.
     */
    private Context mAppContext = null;

    /**
     * Created once in the constructor; Stop deletes both its device rows and its friend rows.
     */
    public DbManager gDbManager = null;//数据库
    /**
     * doTaskA reads the user id, password and token from here, and fetches only when both the id
     * and password are non-empty. getFriend overwrites fields in place from the first array
     * element, and Stop replaces the whole object.
     */
    public DbManager.InfItem mInfitem=new DbManager.InfItem();//用户基本信息
    /**
     * getFriend sets this false after a parsed reply. If the request fails or the expected keys
     * are missing, it keeps its value.
     */
    public boolean isRefershList = false;//刷新好友状态
    /**
     * getDevice sets this false only after a reply that contains the device array.
     */
    public boolean isRefershDevice = false;//刷新设备状态
    /**
     * The three adapters are set only through the setters below, and each callback notifies them
     * only when they are non-null. Stop does not clear them.
     */
    private DeviceGridAdapter mDeviceAdapter = null;
    private FriendAdapter mFriendAdapter = null;
    private MessageAdapter mMessageAdapter = null;
    public boolean isNormalTask = false;//是否正在编辑普通定时动作
    /**
     * Stop clears this map; nothing else in this class reads or writes it.
     */
    public Map<String,Integer> linkMap = new HashMap<String,Integer>();//关联设备的最新状态
    /**
     * The three counters record the size of each pending list when its message row was last
     * refreshed. A reply of the same size leaves mMessageVector alone. For example, 2 pending
     * friends followed by 2 again changes nothing, but a following reply with 3 rewrites the row
     * text.
     */
    public int undecidedFriendCount = 0;
    public int undecidedDeviceCount = 0;
    public int begDeviceCount = 0;
    /**
     * The fields from here to onlyBle are used only by their initializers in this class, and Stop
     * does not reset them.
     */
    public int linkDeviceAddOrUpdate = 0;
    public String linkDeviceMac = "";
    public int linkDeviceType = 0;
    public String linkDeviceLight = "";
    public int linkOrAdd = 0;
    public String wifiPwd = "";
    public String bssidStr = "";
    public String wifiStr = "";
    public boolean onlyBle = false;

    /**
     * Bound to the main looper, so periodicTask, and therefore each start of the five fetches,
     * runs on the UI thread.
     */
    private Handler handler;
    /**
     * Reposts itself after every run. Each Start call begins another chain, and a single
     * removeCallbacks in Stop removes every pending post of it.
     */
    private Runnable periodicTask;

    /**
     * getTimeZone sets this to the localized name of the current zone, and only when the reply
     * contains that name.
     */
    public String nowTimeZone = "";
    /**
     * Parallel to timeZoneStrList: index i here is the display name and index i there is the raw
     * timeZone value of the same entry. An entry without a localized name gets an empty display
     * string, so the indexes stay aligned.
     */
    public List<String> timeZoneList = new ArrayList<>();
    public List<String> timeZoneStrList = new ArrayList<>();

    /**
     * 初始化单例
     */
    public static void init(Context context) {
        // Double-checked locking: the outer test avoids taking the lock after the first call.
        // Later calls do nothing, and the Context they pass is ignored.
        if (instance == null) {
            synchronized (GlobalManager.class) {
                if (instance == null) {
                    instance = new GlobalManager(context);
                }
            }
        }
    }

    /**
     * Throws instead of creating the object lazily, because construction needs a Context that only
     * init supplies.
     */
    public static GlobalManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GlobalManager 未初始化，请先调用 init()");
        }
        return instance;
    }

    // 构造函数为私有的，避免被实例化
    private GlobalManager(Context context) {
        mAppContext=context.getApplicationContext();
        // Runs first so the static code lists are filled before any other helper is created.
        setTypes();
        TypeFormatUtil.init(mAppContext);
        ma=this;
        gDbManager = new DbManager(mAppContext);
        // The receiver thread is only constructed here; BeginUdpRecieve starts it.
        mUDPSocket = new UDPReceiveSocketService(mAppContext);
        handler = new Handler(Looper.getMainLooper());

        // The first run happens as soon as Start posts this Runnable. After each doTaskA the
        // Runnable schedules itself again 10,000 ms later, until Stop removes it.
        periodicTask = new Runnable() {
            @Override
            public void run() {
                doTaskA();

                // 10秒后再执行一次
                handler.postDelayed(this, 10 * 1000);
            }
        };
    }

    /**
     * Returns the application context, never the Context that was passed to init.
     */
    public Context getContext(){
        return mAppContext;
    }

    // 防止反序列化、克隆时生成新实例
    private Object readResolve() {
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Blocks copying, so clone cannot produce a second instance beside the singleton.
        throw new CloneNotSupportedException();
    }

    /**
     * Appends the fixed type codes to the static lists. The constructor calls it once, before any
     * fetch can run.
     */
    public void setTypes(){
        //问号反复弹大类
        taskMode.add("86");
        taskMode.add("87");
        taskMode.add("88");
        taskMode.add("89");
        taskMode.add("90");
        taskMode.add("91");
        taskMode.add("92");
        taskMode.add("123");
        taskMode.add("124");
        taskMode.add("139");
        taskMode.add("140");

        // Twenty-two codes are added here; "3" is the only one outside the linkType groups.
        noOtherSet.add("2");
        noOtherSet.add("3");
        noOtherSet.add("5");
        noOtherSet.add("7");
        noOtherSet.add("8");
        noOtherSet.add("86");
        noOtherSet.add("87");
        noOtherSet.add("88");
        noOtherSet.add("89");
        noOtherSet.add("90");
        noOtherSet.add("80");
        noOtherSet.add("81");
        noOtherSet.add("82");
        noOtherSet.add("65");
        noOtherSet.add("66");
        noOtherSet.add("33");
        noOtherSet.add("91");
        noOtherSet.add("92");
        noOtherSet.add("123");
        noOtherSet.add("124");
        noOtherSet.add("139");
        noOtherSet.add("140");

        linkType1.add("1");//窗帘
        linkType1.add("2");//窗帘
        linkType1.add("5");//窗帘

        linkType2.add("7");//空调
        linkType2.add("8");//空调
        linkType2.add("65");//空调
        linkType2.add("66");//空调
        linkType2.add("33");//空调

        linkType3.add("86");//热水器
        linkType3.add("87");//热水器
        linkType3.add("88");//热水器
        linkType3.add("89");//热水器
        linkType3.add("80");//地暖控制
        linkType3.add("81");//地暖控制
        linkType3.add("82");//地暖控制
        linkType3.add("90");//置物架

        linkType4.add("91");//走马灯
        linkType4.add("123");//走马灯
        linkType4.add("139");//走马灯

        linkType5.add("92");//补光灯
        linkType5.add("124");//补光灯
        linkType5.add("140");//补光灯

        hasPumpType.add("87");
        hasPumpType.add("89");
        hasPumpType.add("90");
        hasPumpType.add("91");
        hasPumpType.add("92");
        hasPumpType.add("123");
        hasPumpType.add("124");
        hasPumpType.add("139");
        hasPumpType.add("140");

        // taskJobType2 starts with "5" on the next line and gets more codes after taskJobType3.
        // The order of adds does not matter for contains lookups.
        taskJobType1.add("1");
        taskJobType2.add("5");
        taskJobType3.add("2");
        taskJobType3.add("3");
        taskJobType3.add("7");
        taskJobType3.add("8");
        taskJobType3.add("86");
        taskJobType3.add("87");
        taskJobType3.add("88");
        taskJobType3.add("89");
        taskJobType2.add("90");
        taskJobType2.add("91");
        taskJobType2.add("92");
        taskJobType2.add("123");
        taskJobType2.add("124");
        taskJobType2.add("139");
        taskJobType2.add("140");

        // Overlaps taskJobType2 in "5", "90", "91", "92", "123", "124", "139" and "140", and adds
        // "33" and "80".
        taskJobType4.add("5");
        taskJobType4.add("33");
        taskJobType4.add("80");
        taskJobType4.add("90");
        taskJobType4.add("91");
        taskJobType4.add("92");
        taskJobType4.add("123");
        taskJobType4.add("124");
        taskJobType4.add("139");
        taskJobType4.add("140");

        // Seven display groups; their union matches the union of the linkType groups plus "3".
        deviceShowType1.add("1");
        deviceShowType2.add("2");
        deviceShowType2.add("3");
        deviceShowType2.add("5");
        deviceShowType2.add("139");
        deviceShowType2.add("140");

        deviceShowType3.add("7");
        deviceShowType3.add("8");
        deviceShowType3.add("86");
        deviceShowType3.add("87");

        deviceShowType4.add("88");
        deviceShowType4.add("89");
        deviceShowType4.add("90");
        deviceShowType4.add("91");
        deviceShowType4.add("92");
        deviceShowType4.add("123");
        deviceShowType4.add("124");

        deviceShowType5.add("33");
        deviceShowType5.add("80");

        deviceShowType6.add("65");
        deviceShowType6.add("81");

        deviceShowType7.add("66");
        deviceShowType7.add("82");

        // The only code in this list.
        hasCheckDevice.add("90");
    }

    /**
     * A Java Thread can be started only once. If the receiver is not alive and its state is not
     * NEW, it has already run, so a new object replaces it before start. A live thread is left
     * alone, and a null field does nothing.
     */
    public void BeginUdpRecieve(){
        if (mUDPSocket != null && !mUDPSocket.isAlive()){
            if (mUDPSocket.getState() != Thread.State.NEW)//线程只能启动一次，停止后重新创建
                mUDPSocket = new UDPReceiveSocketService(mAppContext);
            mUDPSocket.start();
        }
    }

    /**
     * The control helper is created only when none exists, so repeated Start calls keep the same
     * one. The timer itself waits for login through the check in doTaskA.
     */
    public void Start(){
        handler.post(periodicTask);//创建10秒定时器
        if (mControlUtil == null) {//创建mqtt订阅
            mControlUtil = new DevicesControlUtil(mAppContext);
        }
    }

    /**
     * Removing the callbacks first stops further scheduled fetches before the lists are cleared.
     */
    public void Stop(){
        handler.removeCallbacks(periodicTask);//删除10秒定时器
        if (mControlUtil != null) {//关闭mqtt订阅
            // Closed and set to null, so the next Start builds a new helper, and getDevice adds no
            // devices while it is null.
            mControlUtil.close();
            mControlUtil=null;
        }

        mFriendVector.clear();//清空好友信息
        mUndecidedVector.clear();//清空待处理的好友
        mDeviceVector.clear();//清除自己的设备
        mUndecidedDeviceVector.clear();//清除待接受的设备
        mBegDeviceVector.clear();//清除被请求的设备

        // Both device and friend rows are wiped, so the next login starts with an empty database
        // until getDevice and getFriend refill it.
        gDbManager.DeleteAllDevice();//删除数据库设备
        gDbManager.DeleteAll();//删除数据库好友

        mInfitem=new DbManager.InfItem();//清除用户基本信息

        linkMap.clear();
        // Resetting the counters to 0 makes the next non-empty pending reply differ from the
        // stored count, which refreshes its message row.
        undecidedDeviceCount=0;
        undecidedFriendCount = 0;
        begDeviceCount = 0;
    }

    /**
     * The adapter is kept until it is replaced; getDevice notifies it after each merge.
     */
    public void setDeviceAdapter(DeviceGridAdapter adapter) {
        this.mDeviceAdapter = adapter;
    }

    /**
     * getFriend notifies this adapter after sorting mFriendVector.
     */
    public void setFriendAdapter(FriendAdapter adapter) {
        this.mFriendAdapter = adapter;
    }

    /**
     * All three pending-list callbacks notify this adapter when they change mMessageVector.
     */
    public void setMessageAdapter(MessageAdapter adapter) {
        this.mMessageAdapter = adapter;
    }

    /**
     * Runs every 10 seconds on the main thread. The five requests are independent and
     * asynchronous, so their replies can arrive in any order. The pending-list fetches get null
     * adapters, so only the registered adapters and the message list are refreshed. getDevice and
     * getFriend get no refresh layout and no Handler.
     */
    private void doTaskA() {
        if (!mInfitem.mParams[DbManager.InfItem.mUserId].equals("")&&!mInfitem.mParams[DbManager.InfItem.mPassword].equals("")){
            getUndecidedFriend(null);
            getUndecidedDevice(null);
            getBegDevice(null);
            getDevice(mInfitem.mParams[DbManager.InfItem.mUserId],mInfitem.mParams[DbManager.InfItem.mPassword],null,mInfitem.mParams[DbManager.InfItem.mToken],null);
            getFriend(mInfitem.mParams[DbManager.InfItem.mUserId],mInfitem.mParams[DbManager.InfItem.mPassword],null,mInfitem.mParams[DbManager.InfItem.mToken]);
        }
    }

    public void onRelease(){
        // Only sets the receiver's flag; nothing here waits for the thread to end.
        mUDPSocket.IsThreadDisable=true;
    }

    /**
     * Asks the server for the current zone and the list of zones. The request sends the phone's
     * wall-clock time in the pattern yyyy-MM-dd HH:mm:ss, formatted in the JVM default time zone.
     */
    public void getTimeZone(){
        //判断时区。
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date curDate = new Date();
        String realtimestr = formatter.format(curDate);
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext,"",false);
        String[] sParams = new String[1];
        // Reads the credentials through ma, so init must have run. Only the password goes through
        // SendHttpUtil.encode; the user id and time are appended as they are.
        sParams[0]="timezones?userid="+ma.mInfitem.mParams[DbManager.InfItem.mUserId]+"&password="+SendHttpUtil.encode(ma.mInfitem.mParams[DbManager.InfItem.mPassword])+"&realtime="+realtimestr;
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    // The reply is parsed again for each lookup. If curZone or the localized name
                    // is missing, nowTimeZone keeps its previous value.
                    if (new JSONObject(mReturnstr).has("curZone")){
                        JSONObject curZone = new JSONObject(mReturnstr).getJSONObject("curZone");
                        if (isChineseLocale()){
                            if (curZone.has("chineseName")){
                                ma.nowTimeZone = curZone.getString("chineseName");
                            }
                        }else {
                            if (curZone.has("englishName")){
                                ma.nowTimeZone = curZone.getString("englishName");
                            }
                        }
                    }
                    // Both lists are cleared only when timeZones is present. A reply without it
                    // keeps the old lists and shows the net_error toast, even when curZone was
                    // read above.
                    if (new JSONObject(mReturnstr).has("timeZones")) {
                        JSONArray timezoneA = new JSONObject(mReturnstr).getJSONArray("timeZones");
                        timeZoneList.clear();
                        timeZoneStrList.clear();
                        for (int j = 0; j < timezoneA.length(); j++) {
                            JSONObject time = timezoneA.getJSONObject(j);
                            String timezoneStr = "";
                            if (isChineseLocale()){
                                if (time.has("chineseName")){
                                    timezoneStr = time.getString("chineseName");
                                }
                            }else{
                                if (time.has("englishName")){
                                    timezoneStr = time.getString("englishName");
                                }
                            }
                            // getString throws when timeZone is missing. The exception happens
                            // before either add, so that entry is skipped, the loop stops, and the
                            // entries added so far stay aligned.
                            timeZoneStrList.add(time.getString("timeZone"));
                            timeZoneList.add(timezoneStr);
                        }
                    }else{
                        ToastUtils.showToast(mAppContext,R.string.net_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {
                // Network failures keep the old zone lists and only show the toast.
                ToastUtils.showToast(mAppContext,R.string.net_error);
            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }

    /**
     * Returns true only when getLanguageEnv builds "zh-CN" or "zh-TW". Other Chinese locales
     * return plain "zh", which has no hyphen; for example, zh with country HK gives false, so the
     * English names are used.
     */
    public boolean isChineseLocale(){
        //这里的语言代码是按国际标准（ISO 639）来定义的
        //获取语言
        //Language:zh
        //ua:zh-CN
        // 获取语言环境
        String language = getLanguageEnv();
        if (language != null && language.trim().contains("zh-")) {
            return true;
        }
        return false;
    }

    /**
     * 获取语言环境
     */
    private String getLanguageEnv() {
        // Builds a tag only for the listed language and country pairs; every other locale returns
        // its bare language code, such as "en".
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        // The country is lowercased, so "CN" from the locale matches "cn".
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }
        return language;
    }

    /**
     * 获取好友列表数据
     */
    public void getFriend(final String userid, final String password, final SwipeRefreshLayout refreshLayout, String token) {
        // Returns before any request, so neither callback runs for an empty or null user id.
        if (userid == null || userid.equals("")) {
            return;
        }
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext,"",false);
        String[] sParams = new String[1];
        // Only the password is encoded; the user id and token are appended as they are.
        sParams[0]="imfriendget?userid="+userid+"&password="+SendHttpUtil.encode(password)+"&token="+token;
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    // The friend array is nested twice under userinfos. If either level is
                    // missing, nothing is cleared and the local list and rows stay as they were.
                    if (new JSONObject(mReturnstr).has("openim_friend_get_response")) {
                        JSONObject userinfos = new JSONObject(mReturnstr).getJSONObject("openim_friend_get_response");
                        if (userinfos.has("userinfos") && userinfos.getJSONObject("userinfos").has("userinfos")) {
                            JSONArray useinfosArray = userinfos.getJSONObject("userinfos").getJSONArray("userinfos");
                            // The list and database are cleared only after the array has been
                            // found, so a reply without friends wipes nothing.
                            mFriendVector.clear();

                            // 全量同步：服务器返回了当前用户的所有好友，先清空本地再重新写入
                            gDbManager.DeleteAll();

                            for (int i = 0; i < useinfosArray.length(); i++) {
                                // Element 0 is treated as the signed-in user and merged into the
                                // existing mInfitem. Fields the reply does not carry, such as the
                                // token, keep their old values.
                                if (i==0){
                                    JSONObject my = useinfosArray.getJSONObject(i);
                                    if (my.has("address")) {
                                        ma.mInfitem.mParams[DbManager.InfItem.mAddress] = my.getString("address");
                                    }
                                    if (my.has("age")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mAge] = my.getString("age");
                                    }
                                    if (my.has("career")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mCareer] = my.getString("career");
                                    }
                                    if (my.has("email")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mEmail] = my.getString("email");
                                    }
                                    if (my.has("extra")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mExtra] = my.getString("extra");//个人签名
                                    }
                                    if (my.has("gender")){
                                        // Gender is uppercased, so "m" and "M" are stored alike.
                                        ma.mInfitem.mParams[DbManager.InfItem.mGender] = my.getString("gender").toUpperCase();
                                    }
                                    if (my.has("icon_url")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mIcon_url] = my.getString("icon_url");//头像信息
                                    }
                                    if (my.has("mobile")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mMobile] = my.getString("mobile");//电话
                                    }
                                    if (my.has("name")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mName] = my.getString("name");
                                    }
                                    if (my.has("nick")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mNick] = my.getString("nick");//昵称
                                    }
                                    if (my.has("password")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mPassword] = my.getString("password");
                                    }
                                    if (my.has("qq")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mQQ] = my.getString("qq");
                                    }
                                    if (my.has("remark")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mRemark] = my.getString("remark");
                                    }
                                    if (my.has("status")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mStatus] = my.getString("status");
                                    }
                                    if (my.has("taobaoid")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mTaobaoid] = my.getString("taobaoid");
                                    }
                                    if (my.has("userid")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mUserId] = my.getString("userid");//用户名
                                    }
                                    if (my.has("vip")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mVip] = my.getString("vip");//会员等级
                                    }
                                    if (my.has("wechat")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mWechat] = my.getString("wechat");
                                    }
                                    if (my.has("weibo")){
                                        ma.mInfitem.mParams[DbManager.InfItem.mWeibo] = my.getString("weibo");
                                    }
                                    // The phone area code is read only for the user's own entry,
                                    // not for friends.
                                    if (my.has("phone_area_code")){// 获取用户电话号码区号
                                        ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea] = my.getString("phone_area_code");
                                    }
                                    // Sort key: the nick, or the user id if the nick is empty,
                                    // converted by PinYinUtil and uppercased. For example, the
                                    // nick "abc" gives "ABC" with first letter "A"; a key starting
                                    // with "9" gets first letter "#".
                                    String sort = ma.mInfitem.mParams[DbManager.InfItem.mNick];
                                    if (sort == null || sort.equals("")) {
                                        sort = ma.mInfitem.mParams[DbManager.InfItem.mUserId];
                                    }
                                    if (sort != null && !sort.equals("")) {
                                        sort = PinYinUtil.getPingYin(sort);
                                        sort = sort.toUpperCase(Locale.getDefault());
                                        if (sort.charAt(0) >= 'A' && sort.charAt(0) <= 'Z') {
                                            ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = sort.substring(0, 1);
                                        } else {
                                            ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = "#";
                                        }
                                        ma.mInfitem.mParams[DbManager.InfItem.mPinYin] = sort;
                                    }
                                    ma.mInfitem.mParams[DbManager.InfItem.mMaster] = "0";//自己
                                    // The same mInfitem object goes into the list and the
                                    // database, so later edits to the profile also show in
                                    // mFriendVector.
                                    mFriendVector.add(ma.mInfitem);
                                    gDbManager.Insert(ma.mInfitem);
                                }else {
                                    // Every later element becomes a new friend object. These
                                    // objects never change mInfitem.
                                    JSONObject user = useinfosArray.getJSONObject(i);
                                    DbManager.InfItem item = new DbManager.InfItem();
                                    if (user.has("address")) {
                                        item.mParams[DbManager.InfItem.mAddress] = user.getString("address");
                                    }
                                    if (user.has("age")){
                                        item.mParams[DbManager.InfItem.mAge] = user.getString("age");
                                    }
                                    if (user.has("career")){
                                        item.mParams[DbManager.InfItem.mCareer] = user.getString("career");
                                    }
                                    if (user.has("email")){
                                        item.mParams[DbManager.InfItem.mEmail] = user.getString("email");
                                    }
                                    if (user.has("extra")){
                                        item.mParams[DbManager.InfItem.mExtra] = user.getString("extra");//个人签名
                                    }
                                    if (user.has("gender")){
                                        item.mParams[DbManager.InfItem.mGender] = user.getString("gender").toUpperCase();
                                    }
                                    if (user.has("icon_url")){
                                        item.mParams[DbManager.InfItem.mIcon_url] = user.getString("icon_url");//头像信息
                                    }
                                    if (user.has("mobile")){
                                        item.mParams[DbManager.InfItem.mMobile] = user.getString("mobile");//电话
                                    }
                                    if (user.has("name")){
                                        item.mParams[DbManager.InfItem.mName] = user.getString("name");
                                    }
                                    if (user.has("nick")){
                                        item.mParams[DbManager.InfItem.mNick] = user.getString("nick");//昵称
                                    }
                                    if (user.has("password")){
                                        item.mParams[DbManager.InfItem.mPassword] = user.getString("password");
                                    }
                                    if (user.has("qq")){
                                        item.mParams[DbManager.InfItem.mQQ] = user.getString("qq");
                                    }
                                    if (user.has("remark")){
                                        item.mParams[DbManager.InfItem.mRemark] = user.getString("remark");
                                    }
                                    if (user.has("status")){//0 正常
                                        item.mParams[DbManager.InfItem.mStatus] = user.getString("status");
                                    }
                                    if (user.has("taobaoid")){
                                        item.mParams[DbManager.InfItem.mTaobaoid] = user.getString("taobaoid");
                                    }
                                    if (user.has("userid")){
                                        item.mParams[DbManager.InfItem.mUserId] = user.getString("userid");//用户名
                                    }
                                    if (user.has("vip")){
                                        item.mParams[DbManager.InfItem.mVip] = user.getString("vip");//会员等级
                                    }
                                    if (user.has("wechat")){
                                        item.mParams[DbManager.InfItem.mWechat] = user.getString("wechat");
                                    }
                                    if (user.has("weibo")){
                                        item.mParams[DbManager.InfItem.mWeibo] = user.getString("weibo");
                                    }
                                    String sort = item.mParams[DbManager.InfItem.mNick];
                                    if (sort == null || sort.equals("")) {
                                        sort = item.mParams[DbManager.InfItem.mUserId];
                                    }
                                    if (sort != null && !sort.equals("")) {
                                        sort = PinYinUtil.getPingYin(sort);
                                        sort = sort.toUpperCase(Locale.getDefault());
                                        if (sort.charAt(0) >= 'A' && sort.charAt(0) <= 'Z') {
                                            item.mParams[DbManager.InfItem.mFirstName] = sort.substring(0, 1);
                                        } else {
                                            item.mParams[DbManager.InfItem.mFirstName] = "#";
                                        }
                                        item.mParams[DbManager.InfItem.mPinYin] = sort;
                                    }
                                    // "1" marks an accepted friend, against "0" for the user and
                                    // "2" for pending entries.
                                    item.mParams[DbManager.InfItem.mMaster] = "1";
                                    mFriendVector.add(item);
                                    gDbManager.Insert(item);
                                }


                            }
                            // Sorted once after all inserts, before the adapter is notified, so
                            // the adapter sees only the final order.
                            SortUtil.sortByFirst(mFriendVector);

                            if (mFriendAdapter != null) {
                                mFriendAdapter.notifyDataSetChanged();
                            }
                            isRefershList = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The spinner is stopped whether the reply parsed or threw.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        };
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {
                // On network failure the lists stay as they were; only the spinner is stopped.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }


    /**
     * 获取Device信息
     */
    public void getDevice(final String userid, final String password, final SwipeRefreshLayout refreshLayout, String token, final Handler handler) {
        // An empty user id sends nothing, so neither the refresh layout nor the Handler gets a
        // callback.
        if (userid == null || userid.equals("")) {
            return;
        }
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext, "", false);
        // targetid is the caller's own id, so the reply lists the devices visible to that user.
        String deviceget = "deviceget?userid=" + userid + "&password=" + SendHttpUtil.encode(password) +
                "&targetid=" + userid +
                "&token=" + token;
        String[] sParams = new String[]{deviceget};
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    if (new JSONObject(mReturnstr).has("device_get_response")) {
                        JSONObject deviceResponse = new JSONObject(mReturnstr).getJSONObject("device_get_response");
                        if (deviceResponse.has("deviceinfos") && deviceResponse.getJSONObject("deviceinfos").has("deviceinfos")) {
                            JSONArray deviceinfos = deviceResponse.getJSONObject("deviceinfos").getJSONArray("deviceinfos");
                            // 做一次全量同步：先清空旧数据
                            gDbManager.DeleteAllDevice();
                            ma.mListedDeviceIds.clear();

                            boolean isAddNweDevice = false;

                            for (int i = 0; i < deviceinfos.length(); i++) {
                            JSONObject info = deviceinfos.getJSONObject(i);
                            DbManager.Device device = new DbManager.Device();
                            if (info.has("deviceid")) {
                                device.mParams[DbManager.Device.mDeviceId] = info.getString("deviceid");
                            }
                            if (info.has("type")) {
                                device.mParams[DbManager.Device.mDeviceType] = info.getString("type");
                            }
                            if (info.has("deviceclass")) {
                                device.mParams[DbManager.Device.mDeviceClass] = info.getString("deviceclass");
                            }
                            if (info.has("nick")) {
                                device.mParams[DbManager.Device.mDeviceName] = info.getString("nick");
                                // A nick of "unknown" or an empty nick is replaced by the device
                                // id; for example, nick "unknown" with deviceid "A1" gives the
                                // name "A1".
                                if (device.mParams[DbManager.Device.mDeviceName].equals("unknown") || device.mParams[DbManager.Device.mDeviceName].equals("")) {
                                    device.mParams[DbManager.Device.mDeviceName] = device.mParams[DbManager.Device.mDeviceId];
                                }
                            }
                            if (info.has("image")) {
                                device.mParams[DbManager.Device.mDevice_url] = info.getString("image");
                            }
                            if (info.has("owner")) {
                                device.mParams[DbManager.Device.mDeviceUserId] = info.getString("owner");
                            }
                            if (info.has("ownernick")) {
                                device.mParams[DbManager.Device.mDeviceUserNick] = info.getString("ownernick");
                            }
                            if (info.has("k1")) {
                                device.mParams[DbManager.Device.mDeviceVcc1name] = info.getString("k1");
                            }
                            if (info.has("k2")) {
                                device.mParams[DbManager.Device.mDeviceVcc2name] = info.getString("k2");
                            }
                            if (info.has("k3")) {
                                device.mParams[DbManager.Device.mDeviceVcc3name] = info.getString("k3");
                            }
                            if (info.has("k4")) {
                                device.mParams[DbManager.Device.mDeviceVcc4name] = info.getString("k4");
                            }
                            if (info.has("timezone")) {
                                device.mParams[DbManager.Device.mDeviceTimeZone] = info.getString("timezone");
                            }
                            // Every listed id is recorded before merging; the removal pass below
                            // uses this list.
                            ma.mListedDeviceIds.add(device.mParams[DbManager.Device.mDeviceId]);

                            gDbManager.InsertDevice(device);

                            // A device is matched by id and its fields are copied onto the
                            // existing object. The device class is not among the copied fields, so
                            // an existing entry keeps the class it was first added with.
                            boolean findit = false;
                            for (int index = 0; index < mDeviceVector.size(); index++) {
                                if (mDeviceVector.get(index).mParams[DbManager.Device.mDeviceId].equals(device.mParams[DbManager.Device.mDeviceId])) {
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceType] = device.mParams[DbManager.Device.mDeviceType];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceName] = device.mParams[DbManager.Device.mDeviceName];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDevice_url] = device.mParams[DbManager.Device.mDevice_url];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceUserId] = device.mParams[DbManager.Device.mDeviceUserId];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceUserNick] = device.mParams[DbManager.Device.mDeviceUserNick];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceVcc1name] = device.mParams[DbManager.Device.mDeviceVcc1name];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceVcc2name] = device.mParams[DbManager.Device.mDeviceVcc2name];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceVcc3name] = device.mParams[DbManager.Device.mDeviceVcc3name];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceVcc4name] = device.mParams[DbManager.Device.mDeviceVcc4name];
                                    mDeviceVector.get(index).mParams[DbManager.Device.mDeviceTimeZone] = device.mParams[DbManager.Device.mDeviceTimeZone];

                                    findit = true;
                                }
                            }
                            // New devices are added only while the control helper exists. Before
                            // Start, or after Stop, a reply still fills the database and
                            // mListedDeviceIds but adds nothing to mDeviceVector.
                            if (ma.mControlUtil != null) {
                                if (!findit) {//新设备 获取设备信息
                                    isAddNweDevice = true;
                                    // A new device is sent the get-all command with its id and
                                    // class, so its state is requested once as soon as it appears.
                                    byte[] getall = SendByteUtil.getGetAll();
                                    ma.mControlUtil.sendByte(getall, device.mParams[DbManager.Device.mDeviceId], device.mParams[DbManager.Device.mDeviceClass]);
                                    mDeviceVector.add(device);
                                }

                                // 新设备 或者 已有设备 确保订阅他的mqtt状态
                                if (!ma.mControlUtil.mMaclist.contains(device.mParams[DbManager.Device.mDeviceId])) {
                                    ma.mControlUtil.subscribe(device.mParams[DbManager.Device.mDeviceId]);
                                }
                            }
                            }
                            // temp starts as a copy of mDeviceVector, and every device whose id
                            // was listed is removed from it, leaving only unlisted devices. For
                            // example, if memory holds A, B and C and the reply lists A and C,
                            // temp ends as [B].
                            Vector<DbManager.Device> temp = new Vector<DbManager.Device>(mDeviceVector);
                            for (int i = 0; i < mDeviceVector.size(); i++) {
                                for (int j = 0; j < mListedDeviceIds.size(); j++) {
                                    if (mDeviceVector.get(i).mParams[DbManager.Device.mDeviceId].equals(mListedDeviceIds.get(j))) {
                                        temp.remove(mDeviceVector.get(i));
                                    }
                                }
                            }
                            // Each remaining unlisted device is removed from mDeviceVector by the
                            // same object reference held in temp.
                            for (int i = 0; i < temp.size(); i++) {
                                for (int j = 0; j < mDeviceVector.size(); j++) {
                                    if (mDeviceVector.get(j).mParams[DbManager.Device.mDeviceId].equals(temp.get(i).mParams[DbManager.Device.mDeviceId])) {
                                        ma.mDeviceVector.remove(temp.get(i));
                                    }
                                }
                            }

                            if (mDeviceAdapter != null) {
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                            if (ma.isRefershDevice) {//是否刷新列表完成
                                ma.isRefershDevice = false;
                            }
                            // getStatus is called once per reply, and only when at least one new
                            // device was added.
                            if (ma.mControlUtil != null) {
                                if (isAddNweDevice == true) {
                                    ma.mControlUtil.getStatus();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                // The message is sent even when parsing failed; what is 0 when mDeviceVector is
                // empty and 1 otherwise, judged from the list as it stands. This Handler is the
                // parameter, not the timer field.
                if (handler != null) {
                    // Fully qualified because the imported Message type is the message-list
                    // entity.
                    android.os.Message message = new android.os.Message();
                    if (ma.mDeviceVector.size() == 0){
                        message.what = 0;
                    }else{
                        message.what = 1;
                    }
                    handler.sendMessage(message);
                }
            }
        };

        // On failure, only the spinner is stopped; the Handler gets no message.
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }

    /**
     * 获取待处理的好友列表
     */
    public void getUndecidedFriend(final FindFriendAdapter mAdapter) {
        // Builds the request from ma.mInfitem without checking for an empty user id; doTaskA does
        // that check before calling.
        String imfriendundecided = "imfriendundecided?userid=" + ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + ma.mInfitem.mParams[DbManager.InfItem.mToken];
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext,"",false);
        String[] sParams = new String[]{imfriendundecided};
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    if (new JSONObject(mReturnstr).has("openim_friend_undecided_response")) {
                        JSONObject userinfos = new JSONObject(mReturnstr).getJSONObject("openim_friend_undecided_response");
                        if (userinfos.has("userinfos") && userinfos.getJSONObject("userinfos").has("userinfos")) {
                            JSONArray useinfosArray = userinfos.getJSONObject("userinfos").getJSONArray("userinfos");
                            // Cleared only after the nested array is found, then rebuilt in full
                            // from the reply.
                            mUndecidedVector.clear();
                            for (int i = 0; i < useinfosArray.length(); i++) {
                                JSONObject user = useinfosArray.getJSONObject(i);
                                DbManager.InfItem item = new DbManager.InfItem();
                                if (user.has("address")) {
                                    item.mParams[DbManager.InfItem.mAddress] = user.getString("address");
                                }
                                if (user.has("age")){
                                    item.mParams[DbManager.InfItem.mAge] = user.getString("age");
                                }
                                if (user.has("career")){
                                    item.mParams[DbManager.InfItem.mCareer] = user.getString("career");
                                }
                                if (user.has("email")){
                                    item.mParams[DbManager.InfItem.mEmail] = user.getString("email");
                                }
                                if (user.has("extra")){
                                    item.mParams[DbManager.InfItem.mExtra] = user.getString("extra");//个人签名
                                }
                                if (user.has("gender")){
                                    item.mParams[DbManager.InfItem.mGender] = user.getString("gender").toUpperCase();
                                }
                                if (user.has("icon_url")){
                                    item.mParams[DbManager.InfItem.mIcon_url] = user.getString("icon_url");//头像信息
                                }
                                if (user.has("mobile")){
                                    item.mParams[DbManager.InfItem.mMobile] = user.getString("mobile");//电话
                                }
                                if (user.has("name")){
                                    item.mParams[DbManager.InfItem.mName] = user.getString("name");
                                }
                                if (user.has("nick")){
                                    item.mParams[DbManager.InfItem.mNick] = user.getString("nick");//昵称
                                }
                                if (user.has("password")){
                                    item.mParams[DbManager.InfItem.mPassword] = user.getString("password");
                                }
                                if (user.has("qq")){
                                    item.mParams[DbManager.InfItem.mQQ] = user.getString("qq");
                                }
                                if (user.has("remark")){
                                    item.mParams[DbManager.InfItem.mRemark] = user.getString("remark");
                                }
                                if (user.has("status")){//0 正常
                                    item.mParams[DbManager.InfItem.mStatus] = user.getString("status");
                                }
                                if (user.has("taobaoid")){
                                    item.mParams[DbManager.InfItem.mTaobaoid] = user.getString("taobaoid");
                                }
                                if (user.has("userid")){
                                    item.mParams[DbManager.InfItem.mUserId] = user.getString("userid");//用户名
                                }
                                if (user.has("vip")){
                                    item.mParams[DbManager.InfItem.mVip] = user.getString("vip");//会员等级
                                }
                                if (user.has("wechat")){
                                    item.mParams[DbManager.InfItem.mWechat] = user.getString("wechat");
                                }
                                if (user.has("weibo")){
                                    item.mParams[DbManager.InfItem.mWeibo] = user.getString("weibo");
                                }
                                String sort = item.mParams[DbManager.InfItem.mNick];
                                if (sort == null || sort.equals("")) {
                                    sort = item.mParams[DbManager.InfItem.mUserId];
                                }if (sort != null && !sort.equals("")) {
                                    sort = PinYinUtil.getPingYin(sort);
                                    sort = sort.toUpperCase(Locale.getDefault());
                                    if (sort.charAt(0) >= 'A' && sort.charAt(0) <= 'Z') {
                                        item.mParams[DbManager.InfItem.mFirstName] = sort.substring(0, 1);
                                    } else {
                                        item.mParams[DbManager.InfItem.mFirstName] = "#";
                                    }
                                    item.mParams[DbManager.InfItem.mPinYin] = sort;
                                }
                                // Pending entries are written to the same database as friends,
                                // marked "2".
                                item.mParams[DbManager.InfItem.mMaster] = "2";//处理中的好友
                                mUndecidedVector.add(item);
                                gDbManager.Insert(item);
                            }
                            if (mAdapter!=null){
                                mAdapter.notifyDataSetChanged();
                            }
                            // For a non-empty list whose size differs from the stored count, the
                            // verify row is updated or created, using the first entry's nick with
                            // the beg_friend text. For example, a count of 0 and a reply of 2
                            // creates or updates the row and sets the count to 2; a following
                            // reply of 2 changes nothing.
                            if (mUndecidedVector.size()>0) {
                                if (mUndecidedVector.size() != undecidedFriendCount) {
                                    boolean isHave = false;
                                    for (int i = 0; i < mMessageVector.size(); i++) {
                                        if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.message_verify))) {
                                            mMessageVector.get(i).setContent(mUndecidedVector.get(0).mParams[DbManager.InfItem.mNick] + mAppContext.getString(R.string.beg_friend));
                                            isHave = true;
                                        }
                                    }
                                    if (!isHave) {
                                        Message message = new Message();
                                        message.setName(mAppContext.getString(R.string.message_verify));
                                        message.setHead(R.drawable.message_verify);
                                        message.setContent(mUndecidedVector.get(0).mParams[DbManager.InfItem.mNick] + mAppContext.getString(R.string.beg_friend));
                                        mMessageVector.add(message);

                                    }
                                    // The count is stored only while a user id is set. Until then
                                    // every non-empty reply refreshes the row again.
                                    if (!mInfitem.mParams[DbManager.InfItem.mUserId].equals("")) {
                                        undecidedFriendCount = mUndecidedVector.size();
                                    }

                                    if (mMessageAdapter != null) {
                                        mMessageAdapter.notifyDataSetChanged();
                                    }
                                }
                            }else{
                                // An empty reply removes the first verify row and resets the
                                // count, so the next pending request is announced again.
                                for (int i = 0; i < mMessageVector.size(); i++) {
                                    if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.message_verify))) {
                                        mMessageVector.remove(mMessageVector.get(i));
                                        break;
                                    }
                                }
                                if (mMessageAdapter != null) {
                                    mMessageAdapter.notifyDataSetChanged();
                                }
                                undecidedFriendCount = 0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Failures are ignored; the previous list and message row stay as they were.
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {

            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }


    /**
     * 获取待处理的设备列表
     */
    public void getUndecidedDevice(final UndeciedDeviceAdapter mAdapter) {
        // Uses the same credentials as the other fetches, read from ma.mInfitem with only the
        // password encoded.
        String deviceundecided = "deviceundecided?userid=" + ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + ma.mInfitem.mParams[DbManager.InfItem.mToken];
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext,"",false);
        String[] sParams = new String[]{deviceundecided};
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    if (new JSONObject(mReturnstr).has("device_undecided_response")) {
                        JSONObject deviceResponse = new JSONObject(mReturnstr).getJSONObject("device_undecided_response");
                        if (deviceResponse.has("deviceinfos") && deviceResponse.getJSONObject("deviceinfos").has("deviceinfos")) {
                            JSONArray deviceinfos = deviceResponse.getJSONObject("deviceinfos").getJSONArray("deviceinfos");
                            // Rebuilt in full from the reply and kept only in memory. Class and
                            // timezone are not read for these entries.
                            mUndecidedDeviceVector.clear();
                            for (int i = 0; i < deviceinfos.length(); i++) {
                                JSONObject info = deviceinfos.getJSONObject(i);
                                DbManager.Device device = new DbManager.Device();
                                if (info.has("deviceid")) {
                                    device.mParams[DbManager.Device.mDeviceId] = info.getString("deviceid");
                                }
                                if (info.has("type")) {
                                    device.mParams[DbManager.Device.mDeviceType] = info.getString("type");
                                }
                                if (info.has("nick")) {
                                    device.mParams[DbManager.Device.mDeviceName] = info.getString("nick");
                                    // Same naming rule as getDevice: "unknown" or an empty nick
                                    // shows the device id.
                                    if (device.mParams[DbManager.Device.mDeviceName].equals("unknown")||device.mParams[DbManager.Device.mDeviceName].equals("")){
                                        device.mParams[DbManager.Device.mDeviceName] = device.mParams[DbManager.Device.mDeviceId];
                                    }
                                }
                                if (info.has("image")) {
                                    device.mParams[DbManager.Device.mDevice_url] = info.getString("image");
                                }
                                if (info.has("owner")) {
                                    device.mParams[DbManager.Device.mDeviceUserId] = info.getString("owner");
                                }
                                if (info.has("ownernick")) {
                                    device.mParams[DbManager.Device.mDeviceUserNick] = info.getString("ownernick");
                                }
                                if (info.has("k1")) {
                                    device.mParams[DbManager.Device.mDeviceVcc1name] = info.getString("k1");
                                }
                                if (info.has("k2")) {
                                    device.mParams[DbManager.Device.mDeviceVcc2name] = info.getString("k2");
                                }
                                if (info.has("k3")) {
                                    device.mParams[DbManager.Device.mDeviceVcc3name] = info.getString("k3");
                                }
                                if (info.has("k4")) {
                                    device.mParams[DbManager.Device.mDeviceVcc4name] = info.getString("k4");
                                }
                                mUndecidedDeviceVector.add(device);
                            }
                            if (mAdapter!=null){
                                mAdapter.notifyDataSetChanged();
                            }
                            // Same counter rule as getUndecidedFriend, here with the device_verify
                            // row and the first entry's owner nick plus the share_device text.
                            if (mUndecidedDeviceVector.size()>0) {
                                if (mUndecidedDeviceVector.size() != undecidedDeviceCount) {
                                    boolean isHave = false;
                                    for (int i = 0; i < mMessageVector.size(); i++) {
                                        if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.device_verify))) {
                                            mMessageVector.get(i).setContent(mUndecidedDeviceVector.get(0).mParams[DbManager.Device.mDeviceUserNick] + mAppContext.getString(R.string.share_device));
                                            isHave = true;
                                        }
                                    }
                                    if (!isHave) {
                                        Message message = new Message();
                                        message.setName(mAppContext.getString(R.string.device_verify));
                                        message.setHead(R.drawable.message_verify);
                                        message.setContent(mUndecidedDeviceVector.get(0).mParams[DbManager.Device.mDeviceUserNick] + mAppContext.getString(R.string.share_device));
                                        mMessageVector.add(message);
                                    }
                                    // The count is stored only while a user id is set, so before
                                    // login each non-empty reply refreshes the row.
                                    if (!mInfitem.mParams[DbManager.InfItem.mUserId].equals("")) {
                                        undecidedDeviceCount = mUndecidedDeviceVector.size();
                                    }

                                    if (mMessageAdapter != null) {
                                        mMessageAdapter.notifyDataSetChanged();
                                    }
                                }
                            }else{
                                // An empty reply removes the first device_verify row and resets
                                // the count to 0.
                                for (int i = 0; i < mMessageVector.size(); i++) {
                                    if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.device_verify))) {
                                        mMessageVector.remove(mMessageVector.get(i));
                                        break;
                                    }
                                }
                                if (mMessageAdapter != null) {
                                    mMessageAdapter.notifyDataSetChanged();
                                }
                                undecidedDeviceCount = 0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Failures leave the list, count and message row unchanged.
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {

            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }

    /**
     * 获取请求使用设备的列表
     */
    public void getBegDevice(final BegDeviceFriendAdapter mAdapter) {
        String devicebeglist = "devicebeglist?userid=" + ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + ma.mInfitem.mParams[DbManager.InfItem.mToken];
        final SendHttpUtil mHttpTask = new SendHttpUtil(mAppContext,"",false);
        String[] sParams = new String[]{devicebeglist};
        SendHttpUtil.Callback callback = new SendHttpUtil.Callback() {
            @Override
            public void callback(String mReturnstr) {
                try {
                    // The response key is matched with this exact spelling; any other key leaves
                    // mBegDeviceVector untouched.
                    if (new JSONObject(mReturnstr).has("device_beglish_response")) {
                        JSONObject begdevice = new JSONObject(mReturnstr).getJSONObject("device_beglish_response");
                        if (begdevice.has("beginfos") && begdevice.getJSONObject("beginfos").has("beginfos")) {
                            JSONArray beginfos = begdevice.getJSONObject("beginfos").getJSONArray("beginfos");
                            // Rebuilt from the reply on each parsed response and never written to
                            // the database.
                            mBegDeviceVector.clear();
                            for (int i = 0; i < beginfos.length(); i++) {
                                JSONObject beg = beginfos.getJSONObject(i);
                                BegDevice item = new BegDevice();
                                if (beg.has("deviceid")){
                                    item.mParams[BegDevice.mDeviceId] = beg.getString("deviceid");
                                }
                                if (beg.has("type")){
                                    item.mParams[BegDevice.mDeviceType] = beg.getString("type");
                                }
                                if (beg.has("nick")){
                                    item.mParams[BegDevice.mDeviceName] = beg.getString("nick");
                                    // 昵称为空时用设备ID显示
                                    if (item.mParams[BegDevice.mDeviceName].equals("unknown")||item.mParams[BegDevice.mDeviceName].equals("")){
                                        item.mParams[BegDevice.mDeviceName] = item.mParams[BegDevice.mDeviceId];
                                    }
                                }
                                if (beg.has("image")){
                                    item.mParams[BegDevice.mDevice_url] = beg.getString("image");
                                }
                                // begger and beggernick identify the requester; beggernick feeds
                                // the message row below.
                                if (beg.has("begger")){
                                    item.mParams[BegDevice.mDevice_begger] = beg.getString("begger");
                                }
                                if (beg.has("beggernick")){
                                    item.mParams[BegDevice.mDevice_beggernick] = beg.getString("beggernick");
                                }
                                mBegDeviceVector.add(item);
                            }
                            if (mAdapter!=null){
                                mAdapter.notifyDataSetChanged();
                            }
                            // Same counter rule again, with the device_beg_verify row and the
                            // first requester's nick plus the beg_device text.
                            if (mBegDeviceVector.size()>0) {
                                if (mBegDeviceVector.size() != begDeviceCount) {
                                    boolean isHave = false;
                                    for (int i = 0; i < mMessageVector.size(); i++) {
                                        if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.device_beg_verify))) {
                                            mMessageVector.get(i).setContent(mBegDeviceVector.get(0).mParams[BegDevice.mDevice_beggernick] + mAppContext.getString(R.string.beg_device));
                                            isHave = true;
                                        }
                                    }
                                    if (!isHave) {
                                        Message message = new Message();
                                        message.setName(mAppContext.getString(R.string.device_beg_verify));
                                        message.setHead(R.drawable.message_verify);
                                        message.setContent(mBegDeviceVector.get(0).mParams[BegDevice.mDevice_beggernick] + mAppContext.getString(R.string.beg_device));
                                        mMessageVector.add(message);
                                    }
                                    if (!mInfitem.mParams[DbManager.InfItem.mUserId].equals("")) {
                                        begDeviceCount = mBegDeviceVector.size();
                                    }

                                    if (mMessageAdapter != null) {
                                        mMessageAdapter.notifyDataSetChanged();
                                    }
                                }
                            }else{
                                // An empty reply removes the first device_beg_verify row and
                                // resets begDeviceCount to 0.
                                for (int i = 0; i < mMessageVector.size(); i++) {
                                    if (mMessageVector.get(i).getName().equals(mAppContext.getString(R.string.device_beg_verify))) {
                                        mMessageVector.remove(mMessageVector.get(i));
                                        break;
                                    }
                                }
                                if (mMessageAdapter != null) {
                                    mMessageAdapter.notifyDataSetChanged();
                                }
                                begDeviceCount = 0;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Failures are ignored; the last list and message row remain.
        SendHttpUtil.CallbackError callbackError = new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {

            }
        };
        mHttpTask.setCallback(callback);
        mHttpTask.setCallbackError(callbackError);
        mHttpTask.execute(sParams);
    }

}
