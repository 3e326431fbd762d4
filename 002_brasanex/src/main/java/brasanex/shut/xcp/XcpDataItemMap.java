/*
 * Builds four lookup tables when constructed, each translating XCP request codes into data item
 * objects that name the xcp paths to read or write. Get items are keyed by get code and set items
 * by set code, while alarm and meter items are keyed by their option1 number. i_Get routes a
 * request by its get code: code 1 goes to the alarm table, the meter codes to the meter table, and
 * all others to the get table. The init methods share the temp and tempItemType fields, so each
 * one assigns them before adding items. resetHiddata and logPathMessage walk all four tables in
 * the same get, set, alarm, meter order.
 */
package brasanex.shut.xcp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import brasanex.serial.xcp.XCPConstMeter;
import brasanex.serial.xcp.XCPData;
import brasanex.serial.xcp.XcpConstAlarm;
import brasanex.serial.xcp.XcpConstInt;
import brasanex.shut.parser.HIDData;

/**
 * Maps XCP get, set, alarm and meter codes to the data items that read or write
 * the corresponding xcp paths.
 */
public class XcpDataItemMap implements ConstXcpPath, XcpConstInt,XCPConstMeter,XcpConstAlarm {

    /**
     * Raw maps with autoboxed Integer keys; a second put under an existing key silently replaces
     * the earlier item, and a lookup of an absent key yields null.
     */
    private Map getMap=new HashMap();
    private Map setMap=new HashMap();
    private Map alarmMap=new HashMap();
    private Map meterMap=new HashMap();
    
    /**
     * temp is the map that addItem and addItem_AlarmDelay write into, and tempItemType is the item
     * type they stamp; addSetItem reads only tempItemType and always writes setMap.
     */
    private Map temp;//for add
    private int tempItemType;//for add
    
    /**
     * isMeter
     * @param getCode code
     * @return true if the get code reads a meter value
     */
    public static boolean isMeter(int getCode) {
       // The meter items built here carry get code 22 or 23, but i_Get looks meter items up by
       // option1 alone, so a request with code 70 returns the same item as code 22 or 23 with that
       // option1.
       return (getCode == 22 ||
            getCode == 23 ||
           getCode == 70);
    }

    /**
     *constructor
     */
    public XcpDataItemMap() {
        // initGet neither reads nor sets temp or tempItemType; initSet, initAlarm and initMeter
        // each assign both before adding, so after construction temp points at meterMap with type
        // 5.
        initGet();
        initSet();
        initAlarm();
        initMeter();
    }

    /**
     * i_get
     * @param getCode getCode
     * @param option1 option1
     * @param option2 option2 (unused)
     * @return XcpDataItem
     */
    public XcpDataItem i_Get(int getCode,int option1,int option2){
        // Alarm and meter lookups ignore getCode as a key and use option1, for example i_Get(1,
        // 57, 0) returns the XCPHID_UTILITY_FAIL alarm item, i_Get(23, 34, 0) the battery voltage
        // meter item, and i_Get(16, 0, 0) the input frequency get item.
        if (getCode==1){
            return (XcpDataItem) alarmMap.get(option1);
        }
        else if (isMeter(getCode)) {
            return (XcpDataItem) meterMap.get(option1);
        }
        else{
            return (XcpDataItem) getMap.get(getCode);
        }
    }

    /**
     * resetHiddata
     */
    public void resetHiddata(){
        // Visits every item in every table and calls resetHidData on each; each map entry holds
        // its own item object, since every add creates a new one.
        Map[] maps={getMap,setMap,alarmMap,meterMap};
        for(int i=0;i<maps.length;i++){
            Collection c=maps[i].values();
            for (Iterator it = c.iterator(); it.hasNext(); ) {
                XcpDataItem item = (XcpDataItem)it.next();
                item.resetHidData();
            }

        }
    }

    
    private void addGetItem( int getCode, int type, String[] xcpPaths) {
        // Shorthand for the common case of rate 1 and firstAll false.
        addGetItem(getCode,type,xcpPaths,1,false);
    }

    private void addGetItem( int getCode, int  type, String[] xcpPaths,int rate,boolean firstAll) {
        // rate and firstAll are passed through to GetSetItem unchanged; in the tables below
        // firstAll is true for exactly the entries whose path list is one general path followed by
        // four outlet paths.
        getMap.put(getCode, new GetSetItem(getCode,type, xcpPaths, rate,firstAll));
    }

    //for custom get items
    private void addGetItem(XcpDataItem dataItem){
        // The key comes from the item's own get code, so the first constructor argument of a
        // custom item decides which code it answers.
        getMap.put(dataItem.getGetCode(),dataItem);
    }

    private void initGet() {
        // Each entry is get code, item type, path list and optionally rate and firstAll; insertion
        // order does not matter because HashMap iteration order is independent of it (97 is added
        // before 55).
        addGetItem(2, 1, new String[] {
                   "XCPMGE_SHUTDOWNTIMER",
                   "XCPMGE_OUTLET1_SHUTDOWNTIMER",
                   "XCPMGE_OUTLET2_SHUTDOWNTIMER",
                   "XCPMGE_OUTLET3_SHUTDOWNTIMER",
                   "XCPMGE_OUTLET4_SHUTDOWNTIMER"},
                   1,true);
       addGetItem(3, 1, new  String[] {
                   "XCPMGE_STARTUPTIMER",
                   "XCPMGE_OUTLET1_STARTUPTIMER",
                   "XCPMGE_OUTLET2_STARTUPTIMER",
                   "XCPMGE_OUTLET3_STARTUPTIMER",
                   "XCPMGE_OUTLET4_STARTUPTIMER"},1,true);
       // Codes 4 and 13 both read XCPHID_BATTERY_TEST, but code 4 uses the GetItemTestResult
       // subclass instead of a plain GetSetItem.
       addGetItem( new GetItemTestResult(4, 1,new  String[] {"XCPHID_BATTERY_TEST"},1,false));
       addGetItem(12, 2, new  String[] {
                   "XCPHID_IMODEL_MGE"});
       addGetItem(13, 1, new  String[] {
                   "XCPHID_BATTERY_TEST"});
       addGetItem(14, 1, new  String[] {
                   "XCPHID_HORN_MODE"});
       addGetItem(15, 1, new  String[] {
                   "XCPHID_PHASEA_INPUTCURRENT", "XCPHID_PHASEB_INPUTCURRENT", "XCPHID_PHASEC_INPUTCURRENT"});
       // A rate of -10 is given here and for load current, output frequency and nominal frequency;
       // the plain entries use the default rate of 1.
       addGetItem(16, 1, new  String[] {
                   "XCPHID_INPUTFREQUENCY"},-10,false);
       addGetItem(17, 1, new  String[] {
                  "XCPHID_PHASEA_INPUTVOLTS", "XCPHID_PHASEB_INPUTVOLTS", "XCPHID_PHASEC_INPUTVOLTS"});
       addGetItem(19, 1, new  String[] {
                  "XCPHID_PHASEA_PERCENTLOAD"});
       addGetItem(25, 1, new  String[] {
                   "XCPHID_NOM_INPUT_VOLTAGE1"});
       addGetItem(29, 1, new  String[] {
                   "XCPHID_PHASEA_LOADCURRENT", "XCPHID_PHASEB_LOADCURRENT", "XCPHID_PHASEC_LOADCURRENT"},-10,false);
       addGetItem(30, 1, new  String[] {
                   "XCPHID_OUTPUTFREQUENCY"},-10,false);
       // Code 31 uses the GetItemOutputState subclass over the four outlet switch paths.
       addGetItem(new GetItemOutputState(31, 1, new  String[] {
                   "XCPMGE_OUTLET1_SWITCHONOFF", "XCPMGE_OUTLET2_SWITCHONOFF",
                   "XCPMGE_OUTLET3_SWITCHONOFF", "XCPMGE_OUTLET4_SWITCHONOFF"},1,false));
       addGetItem(32, 1, new  String[] {
                  "XCPHID_PHASEA_OUTPUTVOLTS", "XCPHID_PHASEB_OUTPUTVOLTS", "XCPHID_PHASEC_OUTPUTVOLTS"});
       addGetItem(33, 1, new  String[] {
                   "XCPHID_OUTPUTVA"});
       addGetItem(34, 1, new  String[] {
                  "XCPHID_PHASEA_OUTPUTWATTS", "XCPHID_PHASEB_OUTPUTWATTS", "XCPHID_PHASEC_OUTPUTWATTS"});
       addGetItem(35, 1, new  String[] {
                   "XCPHID_PHASEA_PERCENTLOAD", "XCPHID_PHASEB_PERCENTLOAD", "XCPHID_PHASEC_PERCENTLOAD"});
       addGetItem(39, 1, new  String[] {
                   "XCPHID_DELAYBEFORESHUTDOWN", "XCPMGE_OUTLET1_DLYBFSHUTDOWN",
                   "XCPMGE_OUTLET2_DLYBFSHUTDOWN", "XCPMGE_OUTLET3_DLYBFSHUTDOWN",
                   "XCPMGE_OUTLET4_DLYBFSHUTDOWN"},1,true);
       addGetItem(40, 1, new  String[] {
                   "XCPHID_DELAYBEFORESTARTUP", "XCPMGE_OUTLET1_DLYBFSTARTUP",
                   "XCPMGE_OUTLET2_DLYBFSTARTUP", "XCPMGE_OUTLET3_DLYBFSTARTUP",
                   "XCPMGE_OUTLET4_DLYBFSTARTUP"},1,true);
       // Code 42 uses the GetItemTopology subclass for the converter type path.
       addGetItem(new GetItemTopology(42, 1, new  String[] {
                   "XCPHID_CONVERTERTYPE_MGE"},1,false));
       // Codes 43 and 92 share the version path and 45 and 93 the serial number path, so two codes
       // can answer from the same path through separate item objects.
       addGetItem(43, 2, new  String[] {
                   "XCPHID_IVERSION_MGE"});
       addGetItem(45, 2, new  String[] {
                   "XCPHID_ISERIALNUMBER"});
       addGetItem(51, 1, new  String[] {
                   "XCPHID_TIME"});
       addGetItem(52, 1, new  String[] {
                   "XCPHID_ABMSTATUS_MGE"});
       addGetItem(97, 1, new  String[] {
                   "XCPHID_CHARGER_STATUS_MGE"});
       // Codes 55 and 56 both map to the same nominal frequency path with the same rate.
       addGetItem(55, 1, new  String[] {
                   "XCPHID_NOM_FREQUENCY"},-10,false);
       addGetItem(56, 1, new  String[] {
                   "XCPHID_NOM_FREQUENCY"},-10,false);
       addGetItem(68, 2, new  String[] {
                   "XCPHID_IPARTNUMBER_MGE"});
       addGetItem(69, 2, new  String[] {
                   "XCPHID_IMANUFACTURER"});
       addGetItem(79, 1, new  String[] {
                   "XCPHID_REMAININGCAPACITYLIMIT_MGE",
                   "XCPMGE_OUTLET1_REMAININGCAPLIM", "XCPMGE_OUTLET2_REMAININGCAPLIM",
                   "XCPMGE_OUTLET3_REMAININGCAPLIM", "XCPMGE_OUTLET4_REMAININGCAPLIM"},
                   1,true);
       addGetItem(92, 2, new  String[] {
                   "XCPHID_IVERSION_MGE"});
       addGetItem(93, 2, new  String[] {
                   "XCPHID_ISERIALNUMBER"});
       addGetItem(94, 2, new  String[] {
                   "XCPHID_IPRODUCT"});
       addGetItem( 95, 1, new  String[] {
                   "XCPMGE_SWITCHABLE", "XCPMGE_OUTLET1_SWITCHABLE", "XCPMGE_OUTLET2_SWITCHABLE",
                   "XCPMGE_OUTLET3_SWITCHABLE", "XCPMGE_OUTLET4_SWITCHABLE"},1,true);

   }


   private void addMeterItem(int option1, String xcpPath) {
       // With the default rate of 1 the item gets get code 23.
       addMeterItem(option1,xcpPath,1);
   }

   // a negative rate selects get code 22, otherwise 23
   private void addMeterItem(int option1, String xcpPath, int rate) {
       int getCode;
       // The sign of rate picks the code: addMeterItem(28, "XCPHID_OUTPUTFREQUENCY", -10) gives
       // code 22, while addMeterItem(34, "XCPHID_BATTERYVOLTAGE") gives 23; a zero rate would also
       // give 23.
       if (rate<0){
           getCode=22;
       }
       else{
           getCode=23;
       }
       // addItem writes into temp, so this only fills the meter table when called after initMeter
       // has pointed temp at meterMap.
       addItem( getCode, option1, xcpPath,rate);
   }

 private void initMeter() {
     // Must come before any addMeterItem call, otherwise the items would go into whatever map the
     // previous init left in temp with that init's item type.
     temp=meterMap;
     tempItemType=5;
     // Keys are the meter option1 numbers, which are not contiguous; a request for a number not
     // listed, such as 7, returns null from i_Get.
     addMeterItem(1, "XCPHID_AB_OUTPUTVOLTS");
addMeterItem(2, "XCPHID_BC_OUTPUTVOLTS");
addMeterItem(3, "XCPHID_CA_OUTPUTVOLTS");
addMeterItem(4, "XCPHID_AB_INPUTVOLTS" );
addMeterItem(5, "XCPHID_BC_INPUTVOLTS" );
addMeterItem(6, "XCPHID_CA_INPUTVOLTS" );
addMeterItem(10, "XCPHID_AB_BYPASSVOLTS" );
addMeterItem(11, "XCPHID_BC_BYPASSVOLTS" );
addMeterItem(12, "XCPHID_CA_BYPASSVOLTS" );
addMeterItem(19, "XCPHID_PHASEA_INPUTCURRENT");
addMeterItem(20, "XCPHID_PHASEB_INPUTCURRENT");
addMeterItem(21, "XCPHID_PHASEC_INPUTCURRENT");
addMeterItem(22, "XCPHID_OUTPUTWATTS" );
addMeterItem(24, "XCPHID_OUTPUTVA" );
addMeterItem(26, "XCPHID_OUTPUTPOWERFACTOR" );
addMeterItem(28, "XCPHID_OUTPUTFREQUENCY",-10);
addMeterItem(29, "XCPHID_INPUTFREQUENCY" ,-10);
addMeterItem(30, "XCPHID_INVERTERFREQUENCY" ,-10);
addMeterItem(31, "XCPHID_BYPASSFREQUENCY" , -10);
addMeterItem(33, "XCPHID_BATTERYCURRENT");
addMeterItem(34, "XCPHID_BATTERYVOLTAGE");
addMeterItem(35, "XCPHID_PERCENTBATTERYLEFT");
addMeterItem(36, "XCPHID_BATTTIMEREMAINING" );
addMeterItem(48, "XCPHID_PHASEA_PERCENTLOAD");
addMeterItem(49, "XCPHID_PHASEB_PERCENTLOAD");
addMeterItem(50, "XCPHID_PHASEC_PERCENTLOAD");
addMeterItem(54, "XCPHID_PHASEA_BYPASSVOLTS");
addMeterItem(55, "XCPHID_PHASEB_BYPASSVOLTS");
addMeterItem(56, "XCPHID_PHASEC_BYPASSVOLTS");
addMeterItem(57, "XCPHID_PHASEA_INPUTVOLTS");
addMeterItem(58, "XCPHID_PHASEB_INPUTVOLTS");

addMeterItem(59, "XCPHID_PHASEC_INPUTVOLTS");
addMeterItem(60, "XCPHID_PHASEA_INVERTERVOLTS" );
addMeterItem(61, "XCPHID_PHASEB_INVERTERVOLTS" );
addMeterItem(62, "XCPHID_PHASEC_INVERTERVOLTS" );
addMeterItem(63, "XCPHID_AMBIENTTEMPERATURE" );
addMeterItem(66,  "XCPHID_PHASEA_LOADCURRENT" );
addMeterItem(67, "XCPHID_PHASEB_LOADCURRENT" );
addMeterItem(68, "XCPHID_PHASEC_LOADCURRENT");
addMeterItem(74, "XCPHID_TIME" );
addMeterItem(75, "XCPHID_POSITIVEDCLINKRAILVOLTAGE" );
addMeterItem(76, "XCPHID_NEGATIVEDCLINKRAILVOLTAGE" );
addMeterItem(78, "XCPHID_BATTERYTEMPERATURE" );
addMeterItem(79, "XCPHID_PHASEA_OUTPUTVOLTS" );
addMeterItem(80, "XCPHID_PHASEB_OUTPUTVOLTS" );
addMeterItem(81, "XCPHID_PHASEC_OUTPUTVOLTS" );
addMeterItem(83, "XCPHID_PHASEA_OUTPUTWATTS" );
addMeterItem(84, "XCPHID_PHASEB_OUTPUTWATTS" );
addMeterItem(85, "XCPHID_PHASEC_OUTPUTWATTS" );
addMeterItem(92, "XCPHID_LINE_EVENTCOUNTER" );
addMeterItem(106, "XCPHID_PHASEA_CF_OUT");
addMeterItem(107, "XCPHID_PHASEB_CF_OUT");
addMeterItem(108, "XCPHID_PHASEC_CF_OUT");

// The negative rates of -3600 here and -3600000 below send these energy counters to get code 22,
// like the -10 frequency entries.
addMeterItem(109, "XCPHID_OUTPUT_KWHOUR",-3600);
addMeterItem(130, "XCPHID_PHASEA_BYPASSCURRENT" );
addMeterItem(131, "XCPHID_PHASEB_BYPASSCURRENT" );
addMeterItem(132, "XCPHID_PHASEC_BYPASSCURRENT" );
addMeterItem(133, "XCPHID_TIME_OUTPUT_KWHOUR" );
addMeterItem(136, "XCPHID_OUTPUT_INTERVAL_KWH",-3600000 );
addMeterItem(137, "XCPHID_OUTPUT_PEAK_WATTS" );
addMeterItem(138, "XCPHID_TIME_OUTPUT_PEAK_WATTS" );
addMeterItem(139, "XCPHID_HEADROOM_WATTS" );
addMeterItem(140, "XCPHID_MINIMUM_HEADROOM_WATTS" );
addMeterItem(141, "XCPHID_TIME_MINIMUM_HEADROOM_WATTS" );
// Option1 500 is the largest meter key and the only XCPMGE path in the meter table.
addMeterItem(500, "XCPMGE_SCHEDULE" );

}

  private void addAlarmItem(int option1, String xcpPath) {
      // Alarm items default to rate 1; three entries below pass 0 instead.
      addAlarmItem(option1,xcpPath,1);
  }
    private void addAlarmItem(int option1, String xcpPath,int rate) {
       // Every alarm item is built with get code 1, matching the code i_Get routes to the alarm
       // table.
       addItem(1, option1, xcpPath,rate);
   }

   private void addItem_AlarmDelay(int option1, String xcpPath) {
       // The delay command subclass takes no get code or rate; it still uses temp and
       // tempItemType, so it must only be called while initAlarm has temp set to alarmMap.
       MeterAlarmItem item=new AlarmItemDelayCommand(option1,xcpPath);
       item.setItemType(tempItemType);
       temp.put(option1,item);
   }

  private void initAlarm() {
      // Alarm items are stamped with type 4, set items with 3 and meter items with 5.
      temp=alarmMap;
      tempItemType=4;
      addAlarmItem(0, "XCPHID_INVERTER_ACOVERVOLTAGE" );
      addAlarmItem(1, "XCPHID_INVERTER_ACUNDERVOLTAGE" );
      addAlarmItem(5, "XCPHID_BYPASS_UNDEROROVERFREQUENCY" );
      addAlarmItem(6, "XCPHID_INPUT_ACOVERVOLTAGE" );
      addAlarmItem(7, "XCPHID_INPUT_ACUNDERVOLTAGE" );
      addAlarmItem(8, "XCPHID_INPUT_UNDEROROVERFREQ" );
      addAlarmItem(12, "XCPHID_REMOTE_EMERGENCYPOWEROFF" );
      addAlarmItem(20, "XCPHID_STATICSWITCH_OVERTEMPERATURE");
      addAlarmItem(21, "XCPHID_CHARGER_OVERTEMPERATURE" );
      addAlarmItem(23, "XCPHID_CHARGER_OVRVOLTORCURR");
      addAlarmItem(24, "XCPHID_INV_OVERTEMPERATURE");
      addAlarmItem(25, "XCPHID_OUTPUT_OVERLOAD");
      addAlarmItem(26, "XCPHID_RECT_INPUTOVERCURRENT");
      addAlarmItem(27, "XCPHID_INV_OUTPUTOVERCURRENT");
      addAlarmItem(28, "XCPHID_DC_LINKOVERVOLTAGE");
      addAlarmItem(29, "XCPHID_DC_LINKUNDERVOLTAGE");
      addAlarmItem(30, "XCPHID_CHECK_RECTIFIER");
      addAlarmItem(31, "XCPHID_INVERTER_FAULT");
      addAlarmItem(34, "XCPHID_CHARGER_FAILURE");
      addAlarmItem(36, "XCPHID_CHECK_STATICSWITCH");
      addAlarmItem(47, "XCPHID_BATTERY_CURRENTLIMIT");
      addAlarmItem( 53, "XCPSHUT_NONVOLATILE_MEMORY_FAILURE");
      addAlarmItem(55, "XCPHID_SHUTDOWN_IMMINENT");
      addAlarmItem(56, "XCPHID_AID_BATTERY_LOW1");
      addAlarmItem(57, "XCPHID_UTILITY_FAIL");
      addAlarmItem(58, "XCPHID_OUTPUT_SHORTCIRCUIT");
      addAlarmItem(59, "XCPHID_UTILITY_NOTPRESENT");
      addAlarmItem(60, "XCPHID_FULLTIMECHARGING");
      addAlarmItem(63, "XCPHID_INTERNAL_COMM_FAILURE");
      addAlarmItem(68, "XCPHID_BATTERY_DCOVERVOLTAGE");
      addAlarmItem(73, "XCPHID_HEATSINK_OVERTEMP");
      addAlarmItem(94, "XCPHID_TO_BYPASS_COMMAND");
      addAlarmItem(95, "XCPHID_FROM_BYPASS_COMMAND");
      addAlarmItem( 102, "XCPHID_INV_L1_CURRENT_LIMIT");
      // Rate 0 is used for option1 105, 199 and 500; the other plain alarm entries use 1.
      addAlarmItem( 105, "XCPHID_BYPASS_SOURCE_OUTOF_TOLERANCE",0);
      addAlarmItem( 110, "XCPHID_INVERTER_TRIPPED");
      addAlarmItem( 111, "XCPHID_INVERTER_OVER_TEMPERATURE_TRIP");
      addAlarmItem( 112, "XCPHID_DCDC_CONVERTER_TRIPPED");
      addAlarmItem( 116, "XCPHID_DC_UNDER_VOLTAGE_WHILE_CHARGER_IS_FULL_ON");
      addAlarmItem( 126, "XCPHID_BATT_TOT_DISCHARGED");
      addAlarmItem( 132, "XCPHID_LOSS_OF_REDUNDANCY");
      addAlarmItem( 143, "XCPHID_BYPASS_MANUAL_TURN_ON");
      addAlarmItem( 149, "XCPHID_BATTERY_TEST_FAILED");
      addAlarmItem( 159, "XCPHID_L1_OVERLOAD");
      addAlarmItem( 162, "XCPHID_L1_OVERLOAD_HIGH_LEVEL");
      addAlarmItem( 165, "XCPHID_L1_OVERLOAD_EXTREME_LEVEL");
      addAlarmItem( 168, "XCPHID_UPS_ON_BATTERY1");
      // Option1 172 and 173 use the delay command item instead of a plain alarm item, reading the
      // startup and shutdown delay paths.
      addItem_AlarmDelay(172,"XCPHID_DELAYBEFORESTARTUP");
      addItem_AlarmDelay(173,"XCPHID_DELAYBEFORESHUTDOWN");
      addAlarmItem( 184, "XCPHID_WAIT_FOR_UTIL_INPUT");
      // Option1 149 and 191 both point at XCPHID_BATTERY_TEST_FAILED, each as its own item.
      addAlarmItem( 191, "XCPHID_BATTERY_TEST_FAILED");
      addAlarmItem( 192, "XCPHID_CHECK_FUSE");
      addAlarmItem( 193, "XCPHID_CHECK_FAN");
      addAlarmItem( 194, "XCPHID_SITE_WIRING_FAULT");
      addAlarmItem( 196, "XCPHID_BUCK_MODE");
      addAlarmItem( 197, "XCPHID_BOOST_MODE");
      addAlarmItem( 199, "XCPHID_BATTERIES_DISCONNECTED",0);
      addAlarmItem( 227, "XCPHID_HIEFFICIENCY_MODE");
      addAlarmItem( 229, "XCPHID_SYSTEM_ALARM_ACTIVE");
      addAlarmItem( 231, "XCPHID_CURRENT_BALANCE_FAILURE");
      
      addAlarmItem( 322, "XCPHID_BATTERY_OVERTEMPERATURE");
      
      addAlarmItem( 325, "XCPHID_BYPASS_OVERLOAD");
      addAlarmItem( 326, "XCPHID_BYPASS_PHASEOUTOFRANGE");
      addAlarmItem( 327, "XCPHID_BYPASS_VOLTAGEOUTOFRANGE");
      addAlarmItem( 328, "XCPHID_BYPASS_THERMALOVERLOAD");

      addAlarmItem( 500, "XCPHID_UPS_OFF",0);
  }


    private void addSetItem(int setCode, String[] xcpPaths,boolean firstAll) {
    // Set items always get type 1 and rate 1, take their item type from tempItemType, and go
    // straight into setMap regardless of temp.
    GetSetItem item=new GetSetItem(setCode,1, xcpPaths, 1,firstAll);
    item.setItemType(tempItemType);
    setMap.put(setCode,item);
  }

  /**
   * i_Set
   * @param setCode setCode
   * @param option1 option1 (unused)
   * @param option2 option2 (unused)
   * @return XcpDataItem
   */
  public XcpDataItem i_Set(int setCode,int option1, int option2){
     // Only setCode selects the item, and an unknown code returns null.
     return (XcpDataItem) setMap.get(setCode);
   }


 private void initSet() {
     temp=setMap;
     // addSetItem reads this value, so it has to be assigned before the first addSetItem call.
     tempItemType=3;
     // Set codes differ from the get codes for the same paths, for example the shutdown timer
     // paths are read with get code 2 but written with set code 1, and the startup timer paths are
     // get 3 and set 2.
     addSetItem(1, new String[] {
                "XCPMGE_SHUTDOWNTIMER","XCPMGE_OUTLET1_SHUTDOWNTIMER","XCPMGE_OUTLET2_SHUTDOWNTIMER",
                "XCPMGE_OUTLET3_SHUTDOWNTIMER",
                "XCPMGE_OUTLET4_SHUTDOWNTIMER"},true);
     addSetItem(2, new String[] {
                "XCPMGE_STARTUPTIMER","XCPMGE_OUTLET1_STARTUPTIMER","XCPMGE_OUTLET2_STARTUPTIMER",
                "XCPMGE_OUTLET3_STARTUPTIMER",
                "XCPMGE_OUTLET4_STARTUPTIMER"},true);
     addSetItem(6, new String[] {
                "XCPHID_HORN_MODE"},false);
     addSetItem(18, new String[] {
                "XCPHID_REMAININGCAPACITYLIMIT_MGE",
                "XCPMGE_OUTLET1_REMAININGCAPLIM","XCPMGE_OUTLET2_REMAININGCAPLIM",
                "XCPMGE_OUTLET3_REMAININGCAPLIM",
                "XCPMGE_OUTLET4_REMAININGCAPLIM"},true);
     addSetItem(27, new String[] {
                "XCPHID_OUTPUT_KWHOUR"},false);
     addSetItem(28, new String[] {
                "XCPHID_OUTPUT_PEAK_WATTS"},false);
     addSetItem(29, new String[] {
                "XCPHID_MINIMUM_HEADROOM_WATTS"},false);
     addSetItem(100, new String[] {
                "XCPMGE_AUTOMATICRESTART"},false);
     addSetItem(101, new String[] {
                "XCPMGE_FORCEDREBOOT"},false);
     addSetItem(102, new String[] {
                "XCPHID_BATTERY_TEST"},false);
     addSetItem(103, new String[] {
                "XCPHID_DELAYBEFORESHUTDOWN", "XCPMGE_OUTLET1_DLYBFSHUTDOWN", "XCPMGE_OUTLET2_DLYBFSHUTDOWN",
                "XCPMGE_OUTLET3_DLYBFSHUTDOWN",
                "XCPMGE_OUTLET4_DLYBFSHUTDOWN"},true);
     addSetItem(104, new String[] {
                "XCPHID_DELAYBEFORESTARTUP", "XCPMGE_OUTLET1_DLYBFSTARTUP", "XCPMGE_OUTLET2_DLYBFSTARTUP",
                "XCPMGE_OUTLET3_DLYBFSTARTUP",
                "XCPMGE_OUTLET4_DLYBFSTARTUP"},true);
     addSetItem(105, new String[] {
                "XCPMGE_SCHEDULE"},false);
     // Set code 31 writes the switchable paths, which get code 95 reads, while get code 31 reads
     // the outlet on or off state.
     addSetItem(31, new String[] {
                "XCPMGE_SWITCHABLE", "XCPMGE_OUTLET1_SWITCHABLE", "XCPMGE_OUTLET2_SWITCHABLE",
                "XCPMGE_OUTLET3_SWITCHABLE",
                "XCPMGE_OUTLET4_SWITCHABLE"},true);

 }

    private void addItem(int getCode, int option1, String xcpPath,int rate) {
        // Keyed by option1 within temp, so two calls with the same option1 while one map is
        // current keep only the later item.
        MeterAlarmItem item=new MeterAlarmItem(getCode,option1, xcpPath,rate);
        item.setItemType(tempItemType);
        temp.put(option1,item);

    }



    /**
     * For each table prints a header and each item's path message; with a device it also parses
     * the item against the device path data, then reads an int when the value type is 1 and a
     * string otherwise, printing the value and the error text for the returned code.
     */
    public void logPathMessage(XcpShutDevice commDevice){
        Map[] maps={getMap,setMap,alarmMap,meterMap};
        String[] strs={"-Get-","-Set-","-Alarm-","-Meter-"};
        // One XCPData is reused for every item, so each printed value is whatever the latest
        // getInt or getString call left in it.
        XCPData vData=new XCPData();
        for(int i=0;i<maps.length;i++){
            System.out.println("**************"+strs[i]+"***************");
            Collection c=maps[i].values();
            for (Iterator it = c.iterator(); it.hasNext(); ) {
                XcpDataItem item = (XcpDataItem)it.next();
                System.out.println(item.getPathMes());
                if (commDevice!=null){
                    HIDData hdata=item.getParsedHidData(commDevice.getPathData(),0);
                    // 25 is the code whose error text is printed only when parsing yields no
                    // HIDData; otherwise it is overwritten by the read result.
                    int rcode=25;
                    if (hdata==null){
                            System.out.println("     " + XcpErrorMes.getErrorMes(rcode));
                            // Skips the value read for this item but continues with the rest of
                            // the table.
                            continue;
                    }

                    System.out.println(hdata.toString());
                    String strValue="";
                    if (item.getValueType()==1){
                        rcode=commDevice.getInt(item,hdata,vData);
                        strValue+="  int ";
                    }
                    else{
                        strValue+="  str ";
                        rcode=commDevice.getString(item,hdata,vData);
                    }

                    strValue+= "  " + vData.toString()+"   "+XcpErrorMes.getErrorMes(rcode);
                    System.out.println(strValue);
                }
            }

        }
    }
    public static void main(String[] args) {
        // With a null device only the headers and path messages are printed and no device call is
        // made.
        XcpDataItemMap datas=new XcpDataItemMap();
        datas.logPathMessage(null);
    }


}
