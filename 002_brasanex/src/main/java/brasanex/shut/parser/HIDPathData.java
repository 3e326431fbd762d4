/*
 * Keeps a table from dotted string keys to HIDData objects, each wrapping a HIDPath built from an
 * int poll type and an ordered chain of HIDNode values. The no-argument constructor fills the
 * table through the private put overload, so a new instance is fully populated before any parsing
 * starts. parseHIDData then hands a HIDParserListener holding this object to a HIDParser and
 * drives it until HIDParseNode returns false, while the public put lets any caller add or replace
 * entries by key. Readers get entries by key or in bulk through getHIDData, getKeys and
 * getHIDDatas, and reset forwards a reset call to every stored HIDData.
 */
package brasanex.shut.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The unqualified constants used throughout the constructor, such as D_UPS, D_PRESENT_STATUS,
 * D_OVERLOAD, M_PHASE and M_INVERTER, are not declared in this class and it extends nothing, so
 * they are inherited through the three implemented interfaces. Changing one of those interface
 * constants changes every chain built here that uses it, because the constructor places the
 * constant itself into each HIDNode array.
 */
public class HIDPathData implements ConstNode, ConstParser, ConstHidPath {
        
        /**
         * Poll-type codes passed unchanged as the first argument of each HIDPath the constructor
         * builds. The four values 2, 3, 4 and 5 are distinct, so an entry's poll type can be told
         * apart from the other three by value alone. Being private, these names are visible only
         * inside this class; code elsewhere sees only the int stored in the HIDPath.
         */
        private static final int D_SRO    = 2;
        /**
         * Used by entries such as BatterySystem.Test, the Output and OutletSystem.Outlet Delay
         * keys and PowerSummary.RemainingTimeLimit; the APC entries near the end of the
         * constructor use it too.
         */
        private static final int D_DRW    = 3;
        /**
         * The code most entries pass, including the status flags, measurements and timers; an
         * entry keeps it even when the same leaf node appears elsewhere under a different code.
         */
        private static final int D_DRO    = 4;
        /**
         * Used by entries such as BatterySystem.Battery.AudibleAlarmControl,
         * PowerSummary.RemainingCapacityLimit, the PowerConverter.Output transfer thresholds and
         * the SwitchOn/SwitchOff controls.
         */
        private static final int D_MRW    = 5;

        /**
         * Single store for every entry, keyed by the dotted name string. A HashMap keeps at most
         * one value per key, so a later put with an existing key replaces the earlier HIDData, and
         * iteration over keys or values follows hashing, not insertion order. The field is
         * initialised at declaration, which Java runs before the constructor body, so the
         * constructor's many put calls always find a non-null map.
         */
        private Map<String, HIDData> pathData = new HashMap<String, HIDData>();

                                        
        /**
         * Direct lookup with no fallback: HashMap.get returns null for a key that was never
         * stored, so callers must check the result before use. Keys match exactly and
         * case-sensitively; "PowerSummary.Voltage" finds its entry, while "powersummary.voltage"
         * or "UPS.PowerSummary.Voltage" returns null, since only some keys carry the leading UPS
         * segment.
         */
        public HIDData getHIDData(String key) {
                return pathData.get(key) ;
        }

        /**
         * Returns the map's live key view, not a snapshot: keys added later through put show up in
         * it, and removing a key from the returned set removes the matching entry from this table
         * as well.
         */
        public Set<String> getKeys() {
                return pathData.keySet() ;
        }

        /**
         * Raw Collection view of the stored values, backed by the map in the same way as getKeys,
         * so later puts are visible in it. Because the type is raw, callers get Object elements
         * and must cast them to HIDData, as reset does. Its size always equals the number of keys.
         */
        public Collection getHIDDatas() {
                return pathData.values() ;
        }

        /**
         * Registers a fresh HIDParserListener built around this object, then calls
         * HIDParseNode(false) repeatedly with an empty loop body until it returns false. The loop
         * has no other exit, so the call returns only after the parser reports false or throws;
         * any exception from the parser propagates to the caller unchanged, since nothing here
         * catches it. Calling this method again passes another new listener to setListener.
         */
        public void parseHIDData(HIDParser parser) {
                // The listener has to be set before the loop, because the loop is where the parser
                // does its work; passing this gives the listener a reference to this table and so
                // to its public methods, put included.
                parser.setListener(new HIDParserListener(this)) ;
                while (parser.HIDParseNode(false) );
        }

        /**
         * Stores an already-built HIDData under key, replacing any entry with the same key,
         * including one placed by the constructor. HashMap accepts a null key and a null value
         * here; a stored null value makes getHIDData return null just as for a missing key, and
         * makes reset throw NullPointerException when it reaches that entry.
         */
        public void put(String key, HIDData data) {
                pathData.put(key, data) ;
        }
        
        /**
         * Overload used by every put call in the constructor; Java picks it over the public one
         * because of its three arguments. It builds the HIDPath first, since HIDData takes a
         * finished path, then wraps and stores it. Each constructor call passes a fresh array
         * literal, so no two entries share one array object, even when their node contents are
         * equal.
         */
        private void put(String key, int pollType, HIDNode[] nodes) {
                HIDPath path = new HIDPath(pollType, nodes) ;
                HIDData data = new HIDData(path) ;
                // Same replace rule as the public put: if two constructor entries used one key
                // string, only the HIDData built later would remain.
                pathData.put(key, data) ;
        }
        
        /**
         * Visits every stored HIDData in the map's iteration order and calls its reset; with an
         * empty map nothing happens. No entry is removed or replaced, so the keys and the HIDData
         * objects stay the same, and only whatever state HIDData.reset itself changes is affected.
         */
        public void reset() {
                Collection c = pathData.values() ;
                Iterator it = c.iterator() ;
                // The explicit Iterator is HashMap's fail-fast one: adding a new key to this map
                // while the loop runs, such as through put, would make the next call to next throw
                // ConcurrentModificationException.
                while (it.hasNext() ) {
                        // The cast is needed because the values view is held as a raw Collection;
                        // it succeeds for every value, because both put methods accept only
                        // HIDData. A null stored through the public put passes the cast and fails
                        // on the reset call that follows.
                        HIDData data = (HIDData)it.next() ;
                        data.reset() ;
                }
        }
        
        /**
         * Constructor, here all static HID paths with fixed (hard-coded) names are defined.
         */
        public HIDPathData() {
                // First block: battery status flags. Each chain here has three nodes, D_UPS, then
                // D_PRESENT_STATUS, then a leaf built from 0x85 and a second value; the ten
                // entries up to NeedReplacement use second values 0x40 to 0x48 and then 0x4B, so
                // the leaf alone separates their paths. The Battery prefix of the key adds no
                // node: keys are only lookup names, and the node chain alone makes up the path.
                put("Battery.PresentStatus.TerminateCharge", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x40) });
                // Differs from the previous entry only in the leaf's second value, 0x41 instead of
                // 0x40; both are D_DRO, so the two HIDPath objects get the same poll type and
                // differ only in their last node.
                put("Battery.PresentStatus.TerminateDischarge", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x41) });
                // The third flag of the block, second value 0x42;
                // PowerSummary.PresentStatus.Batt.BelowRemainingCapLimit later reuses this exact
                // leaf one level deeper, under D_POWER_SUMMARY.
                put("Battery.PresentStatus.BelowRemainingCapLimit", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x42) });
                // Second value 0x43. Like every entry in this block it is D_DRO, so changing the
                // poll type of one flag does not affect its neighbours or its PowerSummary
                // counterpart.
                put("Battery.PresentStatus.RemainingTimeLmtExpired", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x43) });
                // Charging and Discharging, at 0x44 and 0x45, share the prefix D_UPS,
                // D_PRESENT_STATUS with the other flags; the PowerSummary.PresentStatus.Batt
                // entries near the end repeat these leaf values with D_POWER_SUMMARY inserted, so
                // the two sets differ by exactly one node.
                put("Battery.PresentStatus.Charging", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x44) });
                put("Battery.PresentStatus.Discharging", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x45) });
                // FullyCharged (0x46) and FullyDischarged (0x47) keep the one-step progression of
                // second values; only the key string and that value change between them.
                put("Battery.PresentStatus.FullyCharged", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x46) });
                put("Battery.PresentStatus.FullyDischarged", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x47) });
                // ConditioningFlag at 0x48 is the last of the consecutive run; the next entry
                // jumps to 0x4B.
                put("Battery.PresentStatus.ConditioningFlag", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x48) });
                // Builds the same chain as PresentStatus.NeedReplacement near the end of the
                // constructor, D_UPS, D_PRESENT_STATUS, (0x85,0x4B), with the same D_DRO code, so
                // two separate HIDData objects with equal node contents exist under different
                // keys. The same leaf also closes each Battery[n].PresentStatus.NeedReplacement
                // chain and PowerSummary.PresentStatus.Batt.NeedReplacement, behind longer
                // parents.
                put("Battery.PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                
                // Second group of the same three-node shape, with leaf second values running from
                // 0xD0 to 0xDB in steps of one across the twelve entries that end with
                // VoltageNotRegulated. The key order follows the leaf values, so inserting a flag
                // in the middle would also mean checking the values of the entries around it.
                put("Battery.PresentStatus.ACPresent", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD0) });
                put("Battery.PresentStatus.BatteryPresent", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD1) });
                // PowerFail at 0xD2 sits between BatteryPresent (0xD1) and AlarmInhibited (0xD3);
                // the PowerSummary.PresentStatus.Batt block uses the same three values for keys
                // with the same last segment.
                put("Battery.PresentStatus.PowerFail", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD2) });
                put("Battery.PresentStatus.AlarmInhibited", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD3) });
                // The four thermistor flags occupy 0xD4 to 0xD7 in the order UnderRange, Hot,
                // Cold, OverRange. The PowerSummary.PresentStatus.Batt.Thermistor entries use
                // these four leaf values under D_POWER_SUMMARY, and editing one block leaves the
                // other untouched.
                put("Battery.PresentStatus.ThermistorUnderRange", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD4) });
                put("Battery.PresentStatus.ThermistorHot", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD5) });
                put("Battery.PresentStatus.ThermistorCold", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD6) });
                put("Battery.PresentStatus.ThermistorOverRange", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD7) });
                // VoltageOutOfRange here uses (0x85,0xD8), while PresentStatus.VoltageOutOfRange
                // and PowerSummary.PresentStatus.VoltageOutOfRange use (0x84,0x63); the keys end
                // alike, but the leaf pairs differ in both values.
                put("Battery.PresentStatus.VoltageOutOfRange", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD8) });
                put("Battery.PresentStatus.CurrentOutOfRange", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xD9) });
                put("Battery.PresentStatus.CurrentNotRegulated", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xDA) });
                // Last of the 0xD0 to 0xDB run. After it the chains grow longer, with
                // D_BATTERY_SYSTEM and D_BATTERY between D_UPS and the leaf.
                put("Battery.PresentStatus.VoltageNotRegulated", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_PRESENT_STATUS,new HIDNode(0x85,0xDB) });
                
                // Start of the battery-system paths. The leaf (0x84,0x40) appears here behind
                // D_UPS, D_BATTERY_SYSTEM, D_BATTERY, four nodes in all, and in the next entry
                // behind D_UPS, D_BATTERY only, three nodes, so the two keys name paths of
                // different length that end alike. The same leaf also serves the Flow,
                // PowerSummary.Input and PowerSummary ConfigVoltage keys.
                put("BatterySystem.Battery.ConfigVoltage", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x84,0x40) });
                // Three-node twin of the previous entry; both are D_SRO, so a reader that tries
                // both keys would find the same poll type either way.
                put("Battery.ConfigVoltage", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x84,0x40) });
                // Voltage follows the same long/short pattern with leaf (0x84,0x30), but as D_DRO
                // rather than the D_SRO used for ConfigVoltage; the poll type is set by each put
                // call and is never derived from the nodes.
                put("BatterySystem.Battery.Voltage", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x84,0x30) });
                put("Battery.Voltage", D_DRO,
                        new HIDNode[] {
                                        D_UPS, D_BATTERY, new HIDNode(0x84,0x30) });
                // Temperature at (0x84,0x36) has no D_BATTERY node in its BatterySystem form,
                // unlike the Voltage pair: the chain is D_UPS, D_BATTERY_SYSTEM, leaf, three
                // nodes, the same length as the Battery.Temperature chain that follows.
                // PowerSummary.Temperature uses the leaf a third time.
                put("BatterySystem.Temperature", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, new HIDNode(0x84,0x36) });
                put("Battery.Temperature", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x84,0x36) });
                // First D_DRW entries. BatterySystem.Test, Battery.Test and
                // BatterySystem.Battery.Test further on all end in (0x84,0x58) and all use D_DRW;
                // only the parent nodes before the leaf tell the three paths apart.
                put("BatterySystem.Test", D_DRW,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, new HIDNode(0x84,0x58) });
                put("Battery.Test", D_DRW,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x84,0x58) });
                // Capacity entries switch to leaves whose first value is 0x85. DesignCapacity
                // (0x85,0x83) appears here only in the four-node BatterySystem.Battery form;
                // PowerSummary.DesignCapacity reuses the leaf under D_POWER_SUMMARY with D_SRO
                // instead of D_DRO.
                put("BatterySystem.Battery.DesignCapacity", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x85,0x83) });
                // RemainingCapacity (0x85,0x66) is defined in several places: here, in
                // Battery.RemainingCapacity, in each of Battery[1] to Battery[5], and as
                // PowerSummary.RemainingCapacity. Each is a separate HIDData, so resetting or
                // replacing one key leaves the others as they were.
                put("BatterySystem.Battery.RemainingCapacity", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x85,0x66) });
                put("Battery.RemainingCapacity", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x85,0x66) });
                // RemainingTimeLimit (0x85,0x2A) is D_DRO here but D_DRW as
                // PowerSummary.RemainingTimeLimit, an example of one leaf carrying different poll
                // types under different keys.
                put("Battery.RemainingTimeLimit", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x85,0x2A) });
                // RunTimeToEmpty (0x85,0x68) comes in the usual long and short forms, four nodes
                // and three, and PowerSummary.RunTimeToEmpty adds a third three-node variant under
                // D_POWER_SUMMARY.
                put("BatterySystem.Battery.RunTimeToEmpty", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x85,0x68) });
                put("Battery.RunTimeToEmpty", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY, new HIDNode(0x85,0x68) });
                // First D_MRW entry. AudibleAlarmControl (0x84,0x5A) also exists as
                // PowerSummary.AudibleAlarmControl with parents D_UPS, D_POWER_SUMMARY and the
                // same D_MRW, so the two keys share both leaf and poll type but not the chain.
                put("BatterySystem.Battery.AudibleAlarmControl", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x84,0x5A) });
                // Here the leaf's first value is 0xFFFF, as in many keys ending in _MGE, though
                // several _MGE keys, such as Flow[4].ConfigVoltage_MGE, use 0x84 instead, so the
                // suffix alone does not fix the leaf. Count_MGE here and
                // OutletSystem.Outlet[1].Count_MGE share the second value 0x90 behind different
                // parents and poll types.
                put("BatterySystem.Battery.Count_MGE",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY, new HIDNode(0xFFFF,0x90) });
                // DeepDischargeProtection_MGE (0xFFFF,0x49) is D_MRW like the Count_MGE entry
                // before it; both sit directly under D_BATTERY, four nodes in all.
                put("BatterySystem.Battery.DeepDischargeProtection_MGE",D_MRW,
                        new HIDNode[] {
                                D_UPS,D_BATTERY_SYSTEM,D_BATTERY, new HIDNode(0xFFFF,0x49) });
                // Status flags under D_BATTERY_SYSTEM, D_BATTERY, D_PRESENT_STATUS give five-node
                // chains. Compensation_MGE (0xFFFF,0x67) and OverTemperature (0x84,0x67) share the
                // second value but differ in the first, so leaf pairs must be compared whole and
                // never by the second value alone.
                put("BatterySystem.Battery.PresentStatus.Compensation_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0xFFFF,0x67) });
                put("BatterySystem.Battery.PresentStatus.CurrentLimitation_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0xFFFF,0x61) });
                // FuseFault_MGE uses (0xFFFF,0x64), the same second value as FrequencyOutOfRange
                // (0x84,0x64) elsewhere; the first value, 0xFFFF against 0x84, is what keeps them
                // apart.
                put("BatterySystem.Battery.PresentStatus.FuseFault_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0xFFFF,0x64) });
                put("BatterySystem.Battery.PresentStatus.VoltageTooHigh_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0xFFFF,0x74) });
                // Good, OverTemperature and Present end in (0x84,0x61), (0x84,0x67) and
                // (0x84,0x60); these leaves recur in many PresentStatus blocks further on, each
                // time behind a different parent chain and under a different key.
                put("BatterySystem.Battery.PresentStatus.Good", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0x84,0x61) });
                put("BatterySystem.Battery.PresentStatus.OverTemperature", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0x84,0x67) });
                put("BatterySystem.Battery.PresentStatus.Present",D_DRO,
                        new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                // TestPeriod (0xFFFF,0x45) is D_MRW and hangs straight off D_BATTERY;
                // TestSwitchable (0xFFFF,0xE3) later has the same shape and code.
                put("BatterySystem.Battery.TestPeriod",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY, new HIDNode(0xFFFF,0x45) });
                // Four-node variant of the battery test path with D_BATTERY inserted; it keeps
                // D_DRW like the three-node BatterySystem.Test and Battery.Test entries defined
                // earlier.
                put("BatterySystem.Battery.Test", D_DRW,
                                new HIDNode[] {
                        D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x84,0x58) });
                // AverageTimeToFull (0x85,0x6A) is the only entry in this block using that leaf,
                // so it has no short Battery.* alias as Voltage or RunTimeToEmpty do.
                put("BatterySystem.Battery.AverageTimeToFull", D_DRO,
                        new HIDNode[] {
                                        D_UPS, D_BATTERY_SYSTEM, D_BATTERY, new HIDNode(0x85,0x6A) });
                put("BatterySystem.Battery.TestSwitchable",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_BATTERY, new HIDNode(0xFFFF,0xE3) });
                // Charger entries put D_CHARGER in place of D_BATTERY after D_BATTERY_SYSTEM.
                // ABMStatus_MGE (0xFFFF,0x94) reuses the leaf of PowerConverter.Input[1].Mode_MGE,
                // PowerConverter.Output.Mode_MGE and PowerSummary.Mode_MGE, which sit behind
                // different parents and carry D_MRW, D_SRO and D_DRO respectively.
                put("BatterySystem.Charger.ABMStatus_MGE",D_SRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER, new HIDNode(0xFFFF,0x94) });
                // Status_MGE (0xFFFF,0xE9) here is D_SRO, while the Battery[1] to Battery[5]
                // PresentStatus.Status entries use the same leaf as D_DRO with D_PRESENT_STATUS
                // before it.
                put("BatterySystem.Charger.Status_MGE",D_SRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER, new HIDNode(0xFFFF,0xE9) });
                // ChargerType_MGE (0xFFFF,0x6B) is D_SRO like the two charger entries before it;
                // none of the three has a D_PRESENT_STATUS node.
                put("BatterySystem.Charger.ChargerType_MGE",D_SRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER, new HIDNode(0xFFFF,0x6B) });
                // Charger status flags have five nodes: D_UPS, D_BATTERY_SYSTEM, D_CHARGER,
                // D_PRESENT_STATUS, leaf. CurrentLimitation_MGE reuses (0xFFFF,0x61) from the
                // battery flag block; the D_CHARGER node is what separates the two paths.
                put("BatterySystem.Charger.PresentStatus.CurrentLimitation_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x61) });
                // Floating_MGE (0xFFFF,0x79) appears only here; ThermalOverload_MGE (0xFFFF,0x62)
                // in the next entry recurs in the inverter, input and output status blocks.
                put("BatterySystem.Charger.PresentStatus.Floating_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x79) });
                put("BatterySystem.Charger.PresentStatus.ThermalOverload_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x62) });
                // VoltageTooHigh_MGE (0xFFFF,0x74) and VoltageTooLow_MGE (0xFFFF,0x75) form a pair
                // that repeats for the converter's Input[1] and for the inverter; only the battery
                // block has TooHigh without TooLow.
                put("BatterySystem.Charger.PresentStatus.VoltageTooHigh_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x74) });
                put("BatterySystem.Charger.PresentStatus.VoltageTooLow_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x75) });
                // Standard charger flags (0x84,0x62), (0x84,0x67) and (0x84,0x6D) close this
                // group. They share leaves with battery-level flags such as
                // UPS.BatterySystem.Battery.PresentStatus.InternalFailure but differ at the third
                // node, D_CHARGER against D_BATTERY.
                put("BatterySystem.Charger.PresentStatus.InternalFailure",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0x84,0x62) });
                put("BatterySystem.Charger.PresentStatus.OverTemperature",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0x84,0x67) });
                put("BatterySystem.Charger.PresentStatus.Used",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_CHARGER,D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                // CircuitBreaker_MGE puts D_INPUT directly below D_BATTERY_SYSTEM. Its leaf
                // (0xFFFF,0x20) is also used by the converter's Input[1] to Input[4], the inverter
                // and the output CircuitBreaker entries, always after D_PRESENT_STATUS.
                put("BatterySystem.Input.PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_BATTERY_SYSTEM,D_INPUT,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                // Keys from here on carry a leading UPS segment that most keys lack, although the
                // chain still starts with D_UPS like the rest; lookups have to use the string
                // exactly as written, with or without that segment.
                put("UPS.BatterySystem.Battery.PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                // InternalFailure under D_BATTERY uses (0x84,0x62), the same leaf as the charger's
                // InternalFailure, with D_BATTERY in the third position instead of D_CHARGER.
                put("UPS.BatterySystem.Battery.PresentStatus.InternalFailure", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_PRESENT_STATUS,new HIDNode(0x84,0x62) });
                // Technology (0xFFFF,0xEC) is a four-node D_DRO path with no status node; it is
                // the only entry using that leaf.
                put("UPS.BatterySystem.Battery.Technology", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_BATTERY_SYSTEM,D_BATTERY,new HIDNode(0xFFFF,0xEC) });
                // Five matching groups follow, one each for Battery[1] to Battery[5], each with
                // StateOfHealth, PresentStatus.Present, CommunicationLost, NeedReplacement, Status
                // and RemainingCapacity, all D_DRO. The constant after D_BATTERY is D_1 to D_5,
                // matching the bracket in the key; StateOfHealth and RemainingCapacity chains have
                // five nodes and the PresentStatus ones six, for example D_UPS, D_BATTERY_SYSTEM,
                // D_BATTERY, D_1, D_PRESENT_STATUS, (0x84,0x60).
                put("UPS.BatterySystem.Battery[1].StateOfHealth", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,new HIDNode(0xFFFF,0x39) });
                // Same leaf and code as BatterySystem.Battery.PresentStatus.Present, but one node
                // longer, because D_1 sits between D_BATTERY and D_PRESENT_STATUS.
                put("UPS.BatterySystem.Battery[1].PresentStatus.Present", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                // CommunicationLost (0x84,0x73) recurs in every Battery[n] group and in the
                // PowerModule, PowerSummary and top-level PresentStatus blocks; only the parents
                // differ.
                put("UPS.BatterySystem.Battery[1].PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                put("UPS.BatterySystem.Battery[1].PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                // Status under D_PRESENT_STATUS uses (0xFFFF,0xE9), the leaf of
                // BatterySystem.Charger.Status_MGE, but there it is D_SRO with no status node.
                put("UPS.BatterySystem.Battery[1].PresentStatus.Status", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,D_PRESENT_STATUS,new HIDNode(0xFFFF,0xE9) });
                // Five-node chain D_UPS, D_BATTERY_SYSTEM, D_BATTERY, D_1, (0x85,0x66), one node
                // longer than BatterySystem.Battery.RemainingCapacity because of D_1.
                put("UPS.BatterySystem.Battery[1].RemainingCapacity", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_1,new HIDNode(0x85,0x66) });
                // Battery[2] group: each entry copies its Battery[1] counterpart with D_2 in place
                // of D_1, leaving leaves, poll types and chain lengths unchanged.
                put("UPS.BatterySystem.Battery[2].StateOfHealth", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,new HIDNode(0xFFFF,0x39) });
                put("UPS.BatterySystem.Battery[2].PresentStatus.Present", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                put("UPS.BatterySystem.Battery[2].PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                put("UPS.BatterySystem.Battery[2].PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                put("UPS.BatterySystem.Battery[2].PresentStatus.Status", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,D_PRESENT_STATUS,new HIDNode(0xFFFF,0xE9) });
                put("UPS.BatterySystem.Battery[2].RemainingCapacity", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_2,new HIDNode(0x85,0x66) });
                // Battery[3] group, built like Battery[1] with D_3 as the only changed node.
                put("UPS.BatterySystem.Battery[3].StateOfHealth", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,new HIDNode(0xFFFF,0x39) });
                put("UPS.BatterySystem.Battery[3].PresentStatus.Present", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                put("UPS.BatterySystem.Battery[3].PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                put("UPS.BatterySystem.Battery[3].PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                put("UPS.BatterySystem.Battery[3].PresentStatus.Status", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,D_PRESENT_STATUS,new HIDNode(0xFFFF,0xE9) });
                put("UPS.BatterySystem.Battery[3].RemainingCapacity", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_3,new HIDNode(0x85,0x66) });
                // Battery[4] group, the same six keys with D_4 after D_BATTERY.
                put("UPS.BatterySystem.Battery[4].StateOfHealth", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,new HIDNode(0xFFFF,0x39) });
                put("UPS.BatterySystem.Battery[4].PresentStatus.Present", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                put("UPS.BatterySystem.Battery[4].PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                put("UPS.BatterySystem.Battery[4].PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                put("UPS.BatterySystem.Battery[4].PresentStatus.Status", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,D_PRESENT_STATUS,new HIDNode(0xFFFF,0xE9) });
                put("UPS.BatterySystem.Battery[4].RemainingCapacity", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_4,new HIDNode(0x85,0x66) });
                // Battery[5] group, the last of the set; its six entries differ from Battery[4]
                // only in D_5.
                put("UPS.BatterySystem.Battery[5].StateOfHealth", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,new HIDNode(0xFFFF,0x39) });
                put("UPS.BatterySystem.Battery[5].PresentStatus.Present", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                put("UPS.BatterySystem.Battery[5].PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,D_PRESENT_STATUS,new HIDNode(0x84,0x73) });
                put("UPS.BatterySystem.Battery[5].PresentStatus.NeedReplacement", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,D_PRESENT_STATUS,new HIDNode(0x85,0x4B) });
                put("UPS.BatterySystem.Battery[5].PresentStatus.Status", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,D_PRESENT_STATUS,new HIDNode(0xFFFF,0xE9) });
                put("UPS.BatterySystem.Battery[5].RemainingCapacity", D_DRO,
                                new HIDNode[] {D_UPS,D_BATTERY_SYSTEM,D_BATTERY,D_5,new HIDNode(0x85,0x66) });
                // Flow configuration: three-node chains D_UPS, D_FLOW, leaf, all D_SRO, with leaf
                // second values 0x40 to 0x45 spread over the six keys: Voltage 0x40, Current 0x41,
                // Frequency 0x42, ApparentPower 0x43, ActivePower 0x44 and PercentLoad 0x45, each
                // with first value 0x84.
                put("Flow.ConfigActivePower", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x44) });
                put("Flow.ConfigApparentPower", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x43) });
                put("Flow.ConfigCurrent", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x41) });
                put("Flow.ConfigFrequency", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x42) });
                put("Flow.ConfigPercentLoad", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x45) });
                put("Flow.ConfigVoltage", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, new HIDNode(0x84,0x40) });
                // Flow[1] entries add D_1 after D_FLOW, making four nodes; only Frequency and
                // Voltage exist for this flow, both _MGE keys with 0x84 leaves.
                put("Flow[1].ConfigFrequency_MGE",D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, D_1, new HIDNode(0x84,0x42) });
                put("Flow[1].ConfigVoltage_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_FLOW, D_1, new HIDNode(0x84,0x40) });
                // Flow[4] repeats all six Config leaves with D_4 after D_FLOW; the keys differ
                // from the plain Flow ones by the bracket and the _MGE suffix, and every entry
                // stays D_SRO.
                put("Flow[4].ConfigActivePower_MGE",D_SRO,
                                new HIDNode[] {
                        D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x44) });
                put("Flow[4].ConfigApparentPower_MGE",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x43) });
                put("Flow[4].ConfigCurrent_MGE",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x41) });
                put("Flow[4].ConfigFrequency_MGE",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x42) });
                put("Flow[4].ConfigPercentLoad_MGE",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x45) });
                put("Flow[4].ConfigVoltage_MGE",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_FLOW,D_4,new HIDNode(0x84,0x40) });
                // Outlet entries have four nodes: D_UPS, D_OUTLET_SYSTEM, D_OUTLET, leaf.
                // ActivePower (0x84,0x34) and PercentLoad (0x84,0x35) are D_DRO, while the three
                // Delay entries, with second values 0x57, 0x56 and 0x55, are D_DRW.
                put("OutletSystem.Outlet.ActivePower", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x34) });
                // DelayBeforeShutdown (0x84,0x57) is also defined for Outlet[2] to Outlet[5], for
                // Output and for PowerSummary, each with its own parents and each D_DRW.
                put("OutletSystem.Outlet.DelayBeforeShutdown", D_DRW,
                                new HIDNode[] {
                                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x57) });
                put("OutletSystem.Outlet.DelayBeforeStartup", D_DRW,
                                new HIDNode[] {
                                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x56) });
                // DelayBeforeReboot (0x84,0x55) exists at the outlet level only without a
                // bracketed index; Output.DelayBeforeReboot and PowerSummary.DelayBeforeReboot
                // reuse the leaf, the latter as D_MRW.
                put("OutletSystem.Outlet.DelayBeforeReboot", D_DRW,
                                new HIDNode[] {
                                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x55) });
                put("OutletSystem.Outlet.PercentLoad", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x35) });
                // Switchable (0x84,0x6C) here sits behind D_PRESENT_STATUS, five nodes, and is
                // D_SRO; PowerSummary.PresentStatus.Switchable and PresentStatus.Switchable use
                // the same leaf as D_DRO.
                put("OutletSystem.Outlet.PresentStatus.Switchable", D_SRO,
                        new HIDNode[] {
                                D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                // SwitchOnOff (0x84,0x6B) shares the five-node status shape and appears again for
                // Outlet[2] to Outlet[5] with the index constant between D_OUTLET and
                // D_PRESENT_STATUS.
                put("OutletSystem.Outlet.PresentStatus.SwitchOnOff", D_DRO,
                        new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_PRESENT_STATUS, new HIDNode(0x84,0x6B) });
                // Outlet timers are D_DRO and hang directly under D_OUTLET, four nodes, with no
                // D_PRESENT_STATUS.
                put("OutletSystem.Outlet.ShutdownTimer", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x5E) });
                put("OutletSystem.Outlet.StartupTimer", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, new HIDNode(0x84,0x5D) });
                // The only entry for Outlet[1] apart from Count_MGE further on; D_1 after D_OUTLET
                // gives six nodes with the status node and leaf.
                put("OutletSystem.Outlet[1].PresentStatus.Switchable_MGE", D_SRO,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                // Outlet[2] to Outlet[5] each get seven entries: two Delays (D_DRW), Switchable,
                // SwitchOnOff, RemainingCapacityLimit and two timers. Between outlets, the D_2 to
                // D_5 constant after D_OUTLET is the only node that changes.
                put("OutletSystem.Outlet[2].DelayBeforeShutdown_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_2, new HIDNode(0x84,0x57) });
                put("OutletSystem.Outlet[2].DelayBeforeStartup_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_2, new HIDNode(0x84,0x56) });
                put("OutletSystem.Outlet[2].PresentStatus.Switchable_MGE", D_SRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_2,D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                put("OutletSystem.Outlet[2].PresentStatus.SwitchOnOff_MGE", D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_2,D_PRESENT_STATUS, new HIDNode(0x84,0x6B) });
                // RemainingCapacityLimit_MGE (0x85,0x29) reuses the leaf of
                // PowerSummary.RemainingCapacityLimit, which is D_MRW with only D_POWER_SUMMARY in
                // between, while here it is D_DRO behind the outlet nodes.
                put("OutletSystem.Outlet[2].RemainingCapacityLimit_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_2, new HIDNode(0x85,0x29) });
                // Outlet timers with the _MGE suffix end in leaves with first value 0xFFFF, unlike
                // the unindexed Outlet timers, which use 0x84.
                put("OutletSystem.Outlet[2].ShutdownTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_2, new HIDNode(0xFFFF,0x5D) });
                put("OutletSystem.Outlet[2].StartupTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_2, new HIDNode(0xFFFF,0x5E) });
                // Outlet[3] group, the same seven keys as Outlet[2] with D_3 as the index node.
                put("OutletSystem.Outlet[3].DelayBeforeShutdown_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_3, new HIDNode(0x84,0x57) });
                put("OutletSystem.Outlet[3].DelayBeforeStartup_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_3, new HIDNode(0x84,0x56) });
                put("OutletSystem.Outlet[3].PresentStatus.Switchable_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_3,D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                put("OutletSystem.Outlet[3].PresentStatus.SwitchOnOff_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_3,D_PRESENT_STATUS, new HIDNode(0x84,0x6B) });
                put("OutletSystem.Outlet[3].RemainingCapacityLimit_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_3, new HIDNode(0x85,0x29) });
                put("OutletSystem.Outlet[3].ShutdownTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_3, new HIDNode(0xFFFF,0x5D) });
                put("OutletSystem.Outlet[3].StartupTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_3, new HIDNode(0xFFFF,0x5E) });
                // Outlet[4] group, built the same way with D_4.
                put("OutletSystem.Outlet[4].DelayBeforeShutdown_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_4, new HIDNode(0x84,0x57) });
                put("OutletSystem.Outlet[4].DelayBeforeStartup_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_4, new HIDNode(0x84,0x56) });
                put("OutletSystem.Outlet[4].PresentStatus.Switchable_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_4,D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                put("OutletSystem.Outlet[4].PresentStatus.SwitchOnOff_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_4,D_PRESENT_STATUS, new HIDNode(0x84,0x6B) });
                put("OutletSystem.Outlet[4].RemainingCapacityLimit_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_4, new HIDNode(0x85,0x29) });
                put("OutletSystem.Outlet[4].ShutdownTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_4, new HIDNode(0xFFFF,0x5D) });
                put("OutletSystem.Outlet[4].StartupTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_4, new HIDNode(0xFFFF,0x5E) });
                // Outlet[5] group, the last indexed outlet; its seven entries use D_5.
                put("OutletSystem.Outlet[5].DelayBeforeShutdown_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_5, new HIDNode(0x84,0x57) });
                put("OutletSystem.Outlet[5].DelayBeforeStartup_MGE", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTLET_SYSTEM, D_OUTLET, D_5, new HIDNode(0x84,0x56) });
                put("OutletSystem.Outlet[5].PresentStatus.Switchable_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_5,D_PRESENT_STATUS, new HIDNode(0x84,0x6C) });
                put("OutletSystem.Outlet[5].PresentStatus.SwitchOnOff_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_5,D_PRESENT_STATUS, new HIDNode(0x84,0x6B) });
                put("OutletSystem.Outlet[5].RemainingCapacityLimit_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_5, new HIDNode(0x85,0x29) });
                put("OutletSystem.Outlet[5].ShutdownTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_5, new HIDNode(0xFFFF,0x5D) });
                put("OutletSystem.Outlet[5].StartupTimer_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_5, new HIDNode(0xFFFF,0x5E) });
                // Count_MGE (0xFFFF,0x90) under Outlet[1] is D_DRO, while
                // BatterySystem.Battery.Count_MGE with the same leaf is D_MRW.
                put("OutletSystem.Outlet[1].Count_MGE",D_DRO,
                                new HIDNode[] {
                        D_UPS,D_OUTLET_SYSTEM,D_OUTLET,D_1, new HIDNode(0xFFFF,0x90) });
                // Power-converter entries begin. Chopper adds M_CHOPPER after D_POWER_CONVERTER;
                // M_ and D_ constants mix freely in a chain, since the array is typed HIDNode[]
                // and holds them in the order given.
                put("PowerConverter.Chopper.PresentStatus.InternalFailure_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, M_CHOPPER, D_PRESENT_STATUS, new HIDNode(0x84,0x62) });
                // ConverterType_MGE (0xFFFF,0x41) and Type_MGE (0xFFFF,0x40) are three-node paths
                // directly under D_POWER_CONVERTER; Input[4].SwitchType_MGE reuses the 0x40 leaf
                // deeper down as D_SRO.
                put("PowerConverter.ConverterType_MGE", D_DRO,
                        new HIDNode[] { D_UPS, D_POWER_CONVERTER, new HIDNode(0xFFFF,0x41) });
                put("PowerConverter.Type_MGE", D_DRO,
                        new HIDNode[] { D_UPS, D_POWER_CONVERTER, new HIDNode(0xFFFF,0x40) });
                // FrequencyConverterMode_MGE (0x42) and its Setting (0x4F) both keep first value
                // 0xFFFF and D_DRO; only the second value separates them.
                put("PowerConverter.FrequencyConverterMode_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_POWER_CONVERTER, new HIDNode(0xFFFF,0x42) });
                put("PowerConverter.FrequencyConverterModeSetting_MGE",D_DRO,
                        new HIDNode[] {
                                D_UPS,D_POWER_CONVERTER, new HIDNode(0xFFFF,0x4F) });
                // PowerSummary.Input.ConfigVoltage puts D_INPUT under D_POWER_SUMMARY. It is
                // defined among the converter entries, but HashMap storage makes the order of
                // definition irrelevant to lookup.
                put("PowerSummary.Input.ConfigVoltage",D_SRO,
                        new HIDNode[] {
                                D_UPS,D_POWER_SUMMARY,D_INPUT, new HIDNode(0x84,0x40) });
                put("PowerSummary.Input.Voltage", D_DRO,
                        new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_INPUT, new HIDNode(0x84,0x30) });
                // Frequency (0x84,0x32) and Voltage (0x84,0x30) for the unindexed converter input
                // are four-node D_DRO paths; the Input[1] and Input[2] versions add an index node.
                put("PowerConverter.Input.Frequency", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, new HIDNode(0x84,0x32) });
                put("PowerConverter.Input.Voltage", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, new HIDNode(0x84,0x30) });
                // Input.Voltage is the shortest voltage path, D_UPS, D_INPUT, leaf, three nodes.
                put("Input.Voltage", D_DRO,
                                new HIDNode[] { D_UPS, D_INPUT, new HIDNode(0x84,0x30) });
                // Converter status flags: D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS, leaf, four
                // nodes. Leaf second values run 0x60, 0x61, 0x62, 0x63, 0x64, then D_OVERLOAD,
                // then 0x66 to 0x69, 0x6D, 0x6E, 0x6F and 0x72, all with first value 0x84.
                put("PowerConverter.Input.PresentStatus.Present", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x60) });
                put("PowerConverter.Input.PresentStatus.Good", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x61) });
                put("PowerConverter.Input.PresentStatus.InternalFailure", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x62) });
                put("PowerConverter.Input.PresentStatus.VoltageOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x63) });
                put("PowerConverter.Input.PresentStatus.FrequencyOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x64) });
                // D_OVERLOAD is the last node here, a prebuilt constant instead of a new HIDNode.
                // The Output, PowerSummary and top-level Overload keys end the same way, while the
                // Output.Overload[n] entries use it as an inner node followed by D_1 or D_2.
                put("PowerConverter.Input.PresentStatus.Overload", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,D_OVERLOAD });
                put("PowerConverter.Input.PresentStatus.OverCharged", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x66) });
                put("PowerConverter.Input.PresentStatus.OverTemperature", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x67) });
                // ShutdownRequested (0x68) and ShutdownImminent (0x69) recur in the PowerSummary
                // and top-level PresentStatus blocks with the same leaves and D_DRO.
                put("PowerConverter.Input.PresentStatus.ShutdownRequested", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x68) });
                put("PowerConverter.Input.PresentStatus.ShutdownImminent", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x69) });
                put("PowerConverter.Input.PresentStatus.Used", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input.PresentStatus.Boost", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x6E) });
                put("PowerConverter.Input.PresentStatus.Buck", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x6F) });
                // AwaitingPower (0x84,0x72) closes the converter status block; the same leaf
                // reappears in the PowerSummary and top-level blocks.
                put("PowerConverter.Input.PresentStatus.AwaitingPower", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_PRESENT_STATUS,new HIDNode(0x84,0x72) });
                
                // Per-phase status for converter inputs has seven nodes: D_UPS, D_POWER_CONVERTER,
                // D_INPUT, D_1, M_PHASE, D_PRESENT_STATUS, leaf. RotationFault (0xFFFF,0xC8) and
                // Unbalanced (0xFFFF,0x8A) repeat for Input[2] with D_2 in the fourth position.
                put("UPS.PowerConverter.Input[1].Phase.PresentStatus.RotationFault",D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0xC8) });
                put("UPS.PowerConverter.Input[1].Phase.PresentStatus.Unbalanced",D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x8A) });
                put("UPS.PowerConverter.Input[2].Phase.PresentStatus.RotationFault",D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0xC8) });
                put("UPS.PowerConverter.Input[2].Phase.PresentStatus.Unbalanced",D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x8A) });
                // WiringFault_MGE (0xFFFF,0x78) is defined under Neutral, under Phase and directly
                // under Input[n].PresentStatus; M_NEUTRAL against M_PHASE in the fifth position
                // separates the first two paths.
                put("PowerConverter.Input[1].Neutral.PresentStatus.WiringFault_MGE",D_DRO,
                                new HIDNode[] {
                         D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_NEUTRAL, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x78) });
                put("PowerConverter.Input[1].Phase.PresentStatus.WiringFault_MGE",D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x78) });
                put("PowerConverter.Input[2].Phase.PresentStatus.WiringFault_MGE",D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x78) });
                // Input[2]'s WiringFault has no phase node: D_UPS, D_POWER_CONVERTER, D_INPUT,
                // D_2, D_PRESENT_STATUS, leaf, six nodes.
                put("PowerConverter.Input[2].PresentStatus.WiringFault_MGE",D_DRO,
                                new HIDNode[] {
                         D_UPS,D_POWER_CONVERTER,D_INPUT,D_2,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x78) });
                // Rectifier ShortCircuit_MGE (0xFFFF,0x4A) shares its leaf with the inverter and
                // output ShortCircuit entries; M_RECTIFIER in third place separates the paths.
                put("PowerConverter.Rectifier.PresentStatus.ShortCircuit_MGE",D_DRO,
                                new HIDNode[] {
                         D_UPS,D_POWER_CONVERTER,M_RECTIFIER,D_PRESENT_STATUS, new HIDNode(0xFFFF,0x4A) });
                
                // Input[1] block. AutomaticRestart_MGE (0xFFFF,0x43) is D_DRW, while the current,
                // frequency and phase measurements around it are D_DRO.
                put("PowerConverter.Input[1].AutomaticRestart_MGE",D_DRW,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,D_INPUT,D_1, new HIDNode(0xFFFF,0x43) });
                // Current (0x84,0x31) and Frequency (0x84,0x32) under Input[1] are five nodes:
                // D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, leaf.
                put("PowerConverter.Input[1].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[1].Frequency_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, new HIDNode(0x84,0x32) });
                // Phase measurements add M_PHASE and another constant, six nodes, for example
                // D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_1, (0x84,0x31). D_1 occurs
                // twice in that chain at different positions, which is fine because the array is
                // an ordered list and not a set.
                put("PowerConverter.Input[1].Phase[1].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_1, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[1].Phase[1].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_1, new HIDNode(0x84,0x30) });
                // Keys with Phase[12], Phase[23] and Phase[31] use D_12, D_23 and D_31 in place of
                // a single-digit constant, and appear only with Voltage (0x84,0x30), never with
                // Current.
                put("PowerConverter.Input[1].Phase[12].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_12, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[1].Phase[2].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_2, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[1].Phase[2].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_2, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[1].Phase[23].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_23, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[1].Phase[3].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_3, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[1].Phase[3].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_3, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[1].Phase[31].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, M_PHASE, D_31, new HIDNode(0x84,0x30) });
                // Input[1] status flags have six nodes, D_UPS, D_POWER_CONVERTER, D_INPUT, D_1,
                // D_PRESENT_STATUS, leaf, and mix 0x84 leaves (Boost 0x6E, Buck 0x6F, Good 0x61)
                // with 0xFFFF leaves (CircuitBreaker 0x20, FuseFault 0x64).
                put("PowerConverter.Input[1].PresentStatus.Boost_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x6E) });
                put("PowerConverter.Input[1].PresentStatus.Buck_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x6F) });
                put("PowerConverter.Input[1].PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                put("PowerConverter.Input[1].PresentStatus.FrequencyOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x64) });
                // FuseFault_MGE (0xFFFF,0x64) and FrequencyOutOfRange_MGE (0x84,0x64) both sit in
                // this block; the first value alone tells them apart.
                put("PowerConverter.Input[1].PresentStatus.FuseFault_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x64) });
                put("PowerConverter.Input[1].PresentStatus.InternalFailure_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x62) });
                put("PowerConverter.Input[1].PresentStatus.Good_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x61) });
                put("PowerConverter.Input[1].PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input[1].PresentStatus.VoltageOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0x84,0x63) });
                // VoltageTooHigh_MGE and VoltageTooLow_MGE (0xFFFF,0x74 and 0x75) mirror the
                // charger and inverter pairs with D_INPUT, D_1 as parents.
                put("PowerConverter.Input[1].PresentStatus.VoltageTooHigh_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x74) });
                put("PowerConverter.Input[1].PresentStatus.VoltageTooLow_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x75) });
                put("PowerConverter.Input[1].PresentStatus.WiringFault_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x78) });
                // Voltage for Input[1] as a whole is five nodes; the per-phase Voltage entries add
                // M_PHASE and an index constant.
                put("PowerConverter.Input[1].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, new HIDNode(0x84,0x30) });
                // WiringFaultDetection_MGE (0xFFFF,0x71) is D_DRW and has no status node, unlike
                // the WiringFault flags, which sit under D_PRESENT_STATUS.
                put("PowerConverter.Input[1].WiringFaultDetection_MGE",D_DRW,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,D_INPUT,D_1, new HIDNode(0xFFFF,0x71) });
                // Mode_MGE (0xFFFF,0x94) is D_MRW here, another case of a leaf shared with
                // Charger.ABMStatus_MGE and the Output and PowerSummary Mode keys under different
                // poll types.
                put("PowerConverter.Input[1].Mode_MGE", D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_1, new HIDNode(0xFFFF,0x94) });
                // Input[2] block begins. It holds the transfer-enable settings
                // ForcedTransferEnable (0xFFFF,0x56), OutOfToleranceTransferEnable (0x55) and
                // OverloadTransferEnable (0x54), all D_MRW and all five nodes long.
                put("PowerConverter.Input[2].Current_MGE", D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[2].ForcedTransferEnable_MGE",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,D_INPUT,D_2, new HIDNode(0xFFFF,0x56) });
                put("PowerConverter.Input[2].Frequency_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x32) });
                put("PowerConverter.Input[2].OutOfToleranceTransferEnable_MGE",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,D_INPUT,D_2, new HIDNode(0xFFFF,0x55) });
                put("PowerConverter.Input[2].OverloadTransferEnable_MGE",D_MRW,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,D_INPUT,D_2, new HIDNode(0xFFFF,0x54) });
                // Input[2] phase measurements copy the Input[1] shape with D_2 in the fourth
                // position; the phase constant still follows M_PHASE.
                put("PowerConverter.Input[2].Phase[1].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_1, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[2].Phase[1].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_1, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[2].Phase[12].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_12, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[2].Phase[2].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_2, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[2].Phase[2].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_2, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[2].Phase[23].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_23, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[2].Phase[3].Current_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_3, new HIDNode(0x84,0x31) });
                put("PowerConverter.Input[2].Phase[3].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_3, new HIDNode(0x84,0x30) });
                put("PowerConverter.Input[2].Phase[31].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, M_PHASE, D_31, new HIDNode(0x84,0x30) });
                // Input[2] status flags, six nodes each, including Overload_MGE, where D_OVERLOAD
                // is the last node instead of a new HIDNode.
                put("PowerConverter.Input[2].PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                put("PowerConverter.Input[2].PresentStatus.FrequencyOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x64) });
                put("PowerConverter.Input[2].PresentStatus.Good_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x61) });
                put("PowerConverter.Input[2].PresentStatus.InternalFailure_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x62) });
                put("PowerConverter.Input[2].PresentStatus.Overload_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, D_OVERLOAD });
                put("PowerConverter.Input[2].PresentStatus.OverTemperature_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x67) });
                // PhaseOutOfRange_MGE uses (0xFFFF,0x60), the same second value as Present
                // (0x84,0x60); Input[4] has its own PhaseOutOfRange_MGE with the 0xFFFF leaf.
                put("PowerConverter.Input[2].PresentStatus.PhaseOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x60) });
                put("PowerConverter.Input[2].PresentStatus.ThermalOverload_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x62) });
                put("PowerConverter.Input[2].PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input[2].PresentStatus.VoltageOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, D_PRESENT_STATUS, new HIDNode(0x84,0x63) });
                // Switchable_MGE here hangs directly under D_2, five nodes with no
                // D_PRESENT_STATUS, while the Outlet and PowerSummary Switchable entries place the
                // same (0x84,0x6C) leaf under the status node.
                put("PowerConverter.Input[2].Switchable_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x6C) });
                // SwitchOffControl (0x84,0x51) and SwitchOnControl (0x84,0x50) are D_MRW; the
                // inverter defines the same pair with M_INVERTER in place of D_INPUT, D_2.
                put("PowerConverter.Input[2].SwitchOffControl_MGE", D_MRW,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x51) });
                put("PowerConverter.Input[2].SwitchOnControl_MGE", D_MRW,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x50) });
                put("PowerConverter.Input[2].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x30) });
                // First key with the _CTL suffix. Its leaf (0xFFFF,0x72) is also used by
                // Input[3].ControlStandby_MGE, so the two keys differ in suffix and in D_2 against
                // D_3.
                put("PowerConverter.Input[2].ControlStandby_CTL", D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0xFFFF,0x72) });
                // FlowID_MGE (0x84,0x1F) is the only entry using that leaf.
                put("PowerConverter.Input[2].FlowID_MGE",D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_2, new HIDNode(0x84,0x1F) });
                
                // Input[3] group: ControlStandby, EnergySaving (0xFFFF,0x46) and StartOnBattery
                // (0xFFFF,0x47) are D_MRW, and three status flags, CircuitBreaker, Good and Used,
                // are D_DRO.
                put("PowerConverter.Input[3].ControlStandby_MGE",D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, new HIDNode(0xFFFF,0x72) });
                put("PowerConverter.Input[3].EnergySaving_MGE",D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, new HIDNode(0xFFFF,0x46) });
                put("PowerConverter.Input[3].PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                put("PowerConverter.Input[3].PresentStatus.Good_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, D_PRESENT_STATUS, new HIDNode(0x84,0x61) });
                put("PowerConverter.Input[3].PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input[3].StartOnBattery_MGE",D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_3, new HIDNode(0xFFFF,0x47) });
                // Input[4] group: six status flags under D_4, D_PRESENT_STATUS, plus
                // SwitchType_MGE directly under D_4.
                put("PowerConverter.Input[4].PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                put("PowerConverter.Input[4].PresentStatus.FrequencyOutOfRange_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0x84,0x64) });
                put("PowerConverter.Input[4].PresentStatus.Good_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0x84,0x61) });
                put("PowerConverter.Input[4].PresentStatus.PhaseOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x60) });
                put("PowerConverter.Input[4].PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input[4].PresentStatus.VoltageOutOfRange_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, D_PRESENT_STATUS, new HIDNode(0x84,0x63) });
                // SwitchType_MGE (0xFFFF,0x40) reuses the leaf of PowerConverter.Type_MGE two
                // levels deeper and with D_SRO instead of D_DRO.
                put("PowerConverter.Input[4].SwitchType_MGE", D_SRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_4, new HIDNode(0xFFFF,0x40) });
                // Input[5] gets only two entries, Used_MGE under the status node and
                // Switchable_MGE directly under D_5.
                put("PowerConverter.Input[5].PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, D_INPUT, D_5, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Input[5].Switchable_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_INPUT, D_5, new HIDNode(0x84,0x6C) });
                
                // Inverter entries use M_INVERTER after D_POWER_CONVERTER where the input entries
                // have D_INPUT and an index. Current (0x84,0x31), Frequency (0x84,0x32) and
                // Voltage (0x84,0x30) give four-node chains.
                put("PowerConverter.Inverter.Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER,new HIDNode(0x84,0x31) });
                put("PowerConverter.Inverter.Frequency_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER,new HIDNode(0x84,0x32) });
                // InverterID_MGE (0xFFFF,0x15) is D_SRO; Rectifier.RectifierID_MGE later uses
                // (0xFFFF,0x17) in the same position under M_RECTIFIER.
                put("PowerConverter.Inverter.InverterID_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER,new HIDNode(0xFFFF,0x15) });
                // Inverter phase measurements have six nodes: D_UPS, D_POWER_CONVERTER,
                // M_INVERTER, M_PHASE, the phase constant, leaf, such as D_1 with (0x84,0x31) for
                // Phase[1].Current_MGE.
                put("PowerConverter.Inverter.Phase[1].Current_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_1, new HIDNode(0x84,0x31) });
                put("PowerConverter.Inverter.Phase[1].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_1, new HIDNode(0x84,0x30) });
                // Phase[12], Phase[23] and Phase[31] again appear only for Voltage, with D_12,
                // D_23 and D_31 after M_PHASE.
                put("PowerConverter.Inverter.Phase[12].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_12, new HIDNode(0x84,0x30) });
                put("PowerConverter.Inverter.Phase[2].Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_2, new HIDNode(0x84,0x31) });
                put("PowerConverter.Inverter.Phase[2].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_2, new HIDNode(0x84,0x30) });
                put("PowerConverter.Inverter.Phase[23].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_23, new HIDNode(0x84,0x30) });
                put("PowerConverter.Inverter.Phase[3].Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_3, new HIDNode(0x84,0x31) });
                put("PowerConverter.Inverter.Phase[3].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_3, new HIDNode(0x84,0x30) });
                put("PowerConverter.Inverter.Phase[31].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                        D_UPS,D_POWER_CONVERTER,M_INVERTER,M_PHASE,D_31, new HIDNode(0x84,0x30) });
                // Inverter status flags have five nodes: D_UPS, D_POWER_CONVERTER, M_INVERTER,
                // D_PRESENT_STATUS, leaf; eleven flags follow, all D_DRO.
                put("PowerConverter.Inverter.PresentStatus.CircuitBreaker_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x20) });
                put("PowerConverter.Inverter.PresentStatus.CurrentLimitation_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x61) });
                put("PowerConverter.Inverter.PresentStatus.FuseFault_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x64) });
                put("PowerConverter.Inverter.PresentStatus.InternalFailure_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0x84,0x62) });
                // Overload_MGE ends in D_OVERLOAD like the other Overload flags, so changing that
                // constant in its interface alters every one of those paths at once.
                put("PowerConverter.Inverter.PresentStatus.Overload_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, D_OVERLOAD });
                put("PowerConverter.Inverter.PresentStatus.OverTemperature_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0x84,0x67) });
                put("PowerConverter.Inverter.PresentStatus.ShortCircuit_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x4A) });
                put("PowerConverter.Inverter.PresentStatus.ThermalOverload_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x62) });
                put("PowerConverter.Inverter.PresentStatus.Used_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0x84,0x6D) });
                put("PowerConverter.Inverter.PresentStatus.VoltageTooHigh_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x74) });
                put("PowerConverter.Inverter.PresentStatus.VoltageTooLow_MGE", D_DRO,
                                new HIDNode[] {D_UPS, D_POWER_CONVERTER, M_INVERTER, D_PRESENT_STATUS, new HIDNode(0xFFFF,0x75) });
                // Inverter switch controls are D_MRW and sit directly under M_INVERTER, four
                // nodes, with leaves 0x51 for off and 0x50 for on.
                put("PowerConverter.Inverter.SwitchOffControl_MGE", D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, M_INVERTER, new HIDNode(0x84,0x51) });
                put("PowerConverter.Inverter.SwitchOnControl_MGE", D_MRW,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, M_INVERTER, new HIDNode(0x84,0x50) });
                // SynchroSource_MGE (0xFFFF,0x63) is D_DRO; no other entry uses that leaf.
                put("PowerConverter.Inverter.SynchroSource_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS,D_POWER_CONVERTER,M_INVERTER, new HIDNode(0xFFFF,0x63) });
                put("PowerConverter.Inverter.Voltage_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_INVERTER,
                                                new HIDNode(0x84, 0x30) });
                // Output block: three-node chains D_UPS, D_OUTPUT, leaf. The measurements
                // ActivePower 0x34, ApparentPower 0x33, Frequency 0x32, PercentLoad 0x35 and
                // Voltage 0x30 are D_DRO, the three Delays 0x57, 0x56 and 0x55 are D_DRW, and the
                // transfer values 0x54 and 0x53 are D_SRO.
                put("Output.ActivePower", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x34) });
                put("Output.ApparentPower", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x33) });
                put("Output.DelayBeforeShutdown", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x57) });
                put("Output.DelayBeforeStartup", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x56) });
                put("Output.DelayBeforeReboot", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x55) });
                put("Output.Frequency", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x32) });
                // HighVoltageTransfer (0x84,0x54) is D_SRO here but D_MRW as
                // PowerConverter.Output.HighVoltageTransfer, one node deeper; the poll type
                // belongs to the key, not to the leaf.
                put("Output.HighVoltageTransfer", D_SRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x54) });
                put("Output.LowVoltageTransfer", D_SRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x53) });
                put("Output.PercentLoad", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x35) });
                put("Output.Voltage", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT,
                                                new HIDNode(0x84, 0x30) });
                // Output status flags add D_PRESENT_STATUS for four nodes; Overload among them
                // ends in D_OVERLOAD.
                put("Output.PresentStatus.Good", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x61) });
                put("Output.PresentStatus.InternalFailure", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x62) });
                put("Output.PresentStatus.Overload", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT, D_PRESENT_STATUS,
                                                D_OVERLOAD });
                put("Output.PresentStatus.Used", D_DRO,
                                new HIDNode[] { D_UPS, D_OUTPUT, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6D) });
                
                // PowerConverter.Output entries add D_POWER_CONVERTER before D_OUTPUT, four nodes,
                // with the same measurement leaves as the plain Output keys.
                put("PowerConverter.Output.ActivePower", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x34) });
                put("PowerConverter.Output.ApparentPower", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x33) });
                put("PowerConverter.Output.Current", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x31) });
                // ExtendedFrequencyMode_MGE (0xFFFF,0x4E) and ExtendedVoltageMode_MGE
                // (0xFFFF,0x4B) are D_SRO; SensitivityMode_MGE (0x4C) further on completes that
                // set of settings.
                put("PowerConverter.Output.ExtendedFrequencyMode_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x4E) });
                put("PowerConverter.Output.ExtendedVoltageMode_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x4B) });
                // ForcedReboot_MGE (0xFFFF,0x44) is D_MRW and the only entry using that leaf.
                put("PowerConverter.Output.ForcedReboot_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x44) });
                put("PowerConverter.Output.Frequency", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x32) });
                // Transfer thresholds, all D_MRW and four nodes long, in high and low forms with
                // Boost, Buck, Bypass and Eco variants. The 0xFFFF leaves use second values 0x50
                // to 0x53, 0x57 to 0x5C and 0x70, while HighVoltageTransfer and LowVoltageTransfer
                // use (0x84,0x54) and (0x84,0x53).
                put("PowerConverter.Output.FrequencyRangeBypassTransfer_MGE",
                                D_MRW, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x59) });
                put("PowerConverter.Output.FrequencyRangeEcoTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x5C) });
                put("PowerConverter.Output.FrequencyRangeTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x70) });
                // HighVoltageBoostTransfer_MGE (0x51) and LowVoltageBoostTransfer_MGE (0x50) sit
                // next to the Buck pair (0x53, 0x52); each variant's high and low values are one
                // apart, low first.
                put("PowerConverter.Output.HighVoltageBoostTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x51) });
                put("PowerConverter.Output.HighVoltageBuckTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x53) });
                put("PowerConverter.Output.HighVoltageBypassTransfer_MGE",
                                D_MRW, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x58) });
                put("PowerConverter.Output.HighVoltageEcoTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x5B) });
                // HighVoltageTransfer here is the four-node D_MRW form of the
                // Output.HighVoltageTransfer entry; the two share a leaf but are separate HIDData
                // objects.
                put("PowerConverter.Output.HighVoltageTransfer", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x54) });
                put("PowerConverter.Output.LowVoltageBoostTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x50) });
                put("PowerConverter.Output.LowVoltageBuckTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x52) });
                put("PowerConverter.Output.LowVoltageBypassTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x57) });
                put("PowerConverter.Output.LowVoltageEcoTransfer_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x5A) });
                put("PowerConverter.Output.LowVoltageTransfer", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x53) });
                // The _CTL frequency transfers use leaves (0xFFFF,0xFB) and 0xFC for Eco and 0xF8
                // and 0xF9 for Bypass, high before low in each pair, and are D_MRW like the _MGE
                // transfers.
                put("PowerConverter.Output.HighFrequencyEcoTransfer_CTL", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0xFB) });
                put("PowerConverter.Output.LowFrequencyEcoTransfer_CTL", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0xFC) });
                put("PowerConverter.Output.HighFrequencyBypassTransfer_CTL",
                                D_MRW, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0xF8) });
                put("PowerConverter.Output.LowFrequencyBypassTransfer_CTL",
                                D_MRW, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0xF9) });
                // Mode_MGE is D_SRO here; the same leaf is D_MRW under Input[1] and D_DRO under
                // PowerSummary.
                put("PowerConverter.Output.Mode_MGE", D_SRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x94) });
                // The OverCurrent and Overload sub-entries share one pair of leaves, (0xFFFF,0x7D)
                // for Threshold and (0xFFFF,0x7E) for OverThreshold; the parent, M_OVER_CURRENT or
                // D_OVERLOAD followed by D_1 or D_2, keeps the paths apart. A Threshold chain has
                // six nodes, and the status variant adds D_PRESENT_STATUS for seven.
                put("PowerConverter.Output.OverCurrent[1].Threshold_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_OVER_CURRENT, D_1,
                                                new HIDNode(0xFFFF, 0x7D) });
                put("PowerConverter.Output.OverCurrent[1].PresentStatus.OverThreshold_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_OVER_CURRENT, D_1, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x7E) });
                // Here D_OVERLOAD is an inner node, followed by D_1, unlike the status entries,
                // where it ends the chain.
                put("PowerConverter.Output.Overload[1].Threshold_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_OVERLOAD, D_1,
                                                new HIDNode(0xFFFF, 0x7D) });
                put("PowerConverter.Output.Overload[1].PresentStatus.OverThreshold_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_OVERLOAD, D_1, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x7E) });
                // Overload[2] uses D_2 after D_OVERLOAD; its Threshold and OverThreshold leaves
                // are the same as those of Overload[1].
                put("PowerConverter.Output.Overload[2].Threshold_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_OVERLOAD, D_2,
                                                new HIDNode(0xFFFF, 0x7D) });
                put("PowerConverter.Output.Overload[2].PresentStatus.OverThreshold_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_OVERLOAD, D_2, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x7E) });
                // PeakFactor (0xFFFF,0x6A) at output level is four nodes; the per-phase
                // PeakFactor_MGE keys add M_PHASE and the phase constant.
                put("PowerConverter.Output.PeakFactor", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x6A) });
                // Output phase blocks: for each of Phase[1] to Phase[3], six keys (ActivePower,
                // ApparentPower, Current, PeakFactor, PercentLoad, Voltage), each chain D_UPS,
                // D_POWER_CONVERTER, D_OUTPUT, M_PHASE, phase constant, leaf, six nodes, all
                // D_DRO.
                put("PowerConverter.Output.Phase[1].ActivePower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x34) });
        put("PowerConverter.Output.Phase[1].ApparentPower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x33) });
        put("PowerConverter.Output.Phase[1].Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x31) });
        put("PowerConverter.Output.Phase[1].PeakFactor_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0xFFFF, 0x6A) });
        put("PowerConverter.Output.Phase[1].PercentLoad_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x35) });
                put("PowerConverter.Output.Phase[1].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x30) });
                // Phase[12], like Phase[23] and Phase[31] after the other phase groups, carries
                // Voltage only.
                put("PowerConverter.Output.Phase[12].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_12, new HIDNode(0x84, 0x30) });
                // Phase[2] block, identical to Phase[1] apart from D_2.
                put("PowerConverter.Output.Phase[2].ActivePower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x34) });
                put("PowerConverter.Output.Phase[2].ApparentPower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x33) });
                put("PowerConverter.Output.Phase[2].Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x31) });
                put("PowerConverter.Output.Phase[2].PeakFactor_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0xFFFF, 0x6A) });
                put("PowerConverter.Output.Phase[2].PercentLoad_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x35) });
                put("PowerConverter.Output.Phase[2].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x30) });
                put("PowerConverter.Output.Phase[23].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_23, new HIDNode(0x84, 0x30) });
                // Phase[3] block with D_3; Phase[31].Voltage_MGE follows it.
                put("PowerConverter.Output.Phase[3].ActivePower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0x84, 0x34) });
                put("PowerConverter.Output.Phase[3].ApparentPower_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0x84, 0x33) });
                put("PowerConverter.Output.Phase[3].Current_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0x84, 0x31) });
                put("PowerConverter.Output.Phase[3].PeakFactor_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0xFFFF, 0x6A) });
                put("PowerConverter.Output.Phase[3].PercentLoad_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0x84, 0x35) });
                put("PowerConverter.Output.Phase[3].Voltage_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_3, new HIDNode(0x84, 0x30) });
                put("PowerConverter.Output.Phase[31].Voltage_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                M_PHASE, D_31, new HIDNode(0x84, 0x30) });
                // PowerFactor_MGE (0xFFFF,0x69) sits directly under D_OUTPUT with no phase node,
                // so there is one value per output path.
                put("PowerConverter.Output.PowerFactor_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x69) });
                // Output status flags under D_POWER_CONVERTER, D_OUTPUT, D_PRESENT_STATUS, five
                // nodes; CircuitBreaker, ShortCircuit and ThermalOverload use 0xFFFF leaves, Good,
                // InternalFailure and Used use 0x84 leaves, and Overload ends in D_OVERLOAD.
                put("PowerConverter.Output.PresentStatus.CircuitBreaker_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x20) });
                put("PowerConverter.Output.PresentStatus.Good", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x61) });
                put("PowerConverter.Output.PresentStatus.InternalFailure", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x62) });
                put("PowerConverter.Output.PresentStatus.Overload", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS, D_OVERLOAD });
                put("PowerConverter.Output.PresentStatus.ShortCircuit_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x4A) });
                put("PowerConverter.Output.PresentStatus.ThermalOverload_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x62) });
                put("PowerConverter.Output.PresentStatus.Used", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6D) });
                // RemainingActivePower_MGE (0xFFFF,0x7B) is D_SRO;
                // StatisticSystem.Output.Statistic[2].RemainingActivePower_MGE uses the same leaf
                // as D_DRO behind statistic nodes.
                put("PowerConverter.Output.RemainingActivePower_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x7B) });
                // Schedule_MGE (0xFFFF,0x48) is D_DRO here but D_DRW as PowerSummary.Schedule_MGE.
                put("PowerConverter.Output.Schedule_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x48) });
                put("PowerConverter.Output.SensitivityMode_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x4C) });
                // ShortCircuitTolerance_MGE (0xFFFF,0x73) is D_SRO and the last output setting
                // before the plain Voltage entry.
                put("PowerConverter.Output.ShortCircuitTolerance_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0xFFFF, 0x73) });
                put("PowerConverter.Output.Voltage", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_CONVERTER, D_OUTPUT,
                                                new HIDNode(0x84, 0x30) });
                // Rectifier phase voltages use M_RECTIFIER, M_PHASE and D_1 or D_2, six nodes;
                // there are only two rectifier phases here, with no Phase[3] entry.
                put("PowerConverter.Rectifier.Phase[1].Voltage", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                M_PHASE, D_1, new HIDNode(0x84, 0x30) });
                put("PowerConverter.Rectifier.Phase[2].Voltage", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                M_PHASE, D_2, new HIDNode(0x84, 0x30) });
                // Rectifier DC-bus flags use 0xFFFF leaves with second values 0x6C, 0x6D, 0x6E,
                // 0x6F and 0x76; they share these leaves with no other entry.
                put("PowerConverter.Rectifier.PresentStatus.DCBusUnbalanced_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x76) });
                put("PowerConverter.Rectifier.PresentStatus.FuseFault_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x64) });
                put("PowerConverter.Rectifier.PresentStatus.HighNegDCBusVoltage_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x6E) });
                put("PowerConverter.Rectifier.PresentStatus.HighPosCBusVoltage_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x6C) });
                // InternalFailure_MGE uses the standard (0x84,0x62) leaf, shared with the charger,
                // battery, inverter and summary InternalFailure entries.
                put("PowerConverter.Rectifier.PresentStatus.InternalFailure_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x62) });
                put("PowerConverter.Rectifier.PresentStatus.LowNegDCBusVoltage_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x6F) });
                put("PowerConverter.Rectifier.PresentStatus.LowPosDCBusVoltage_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x6D) });
                // Rectifier Overload_MGE ends in D_OVERLOAD after D_PRESENT_STATUS, five nodes.
                put("PowerConverter.Rectifier.PresentStatus.Overload_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                D_PRESENT_STATUS, D_OVERLOAD });
                // RectifierID_MGE (0xFFFF,0x17) is D_SRO and four nodes, the same shape as
                // Inverter.InverterID_MGE.
                put("PowerConverter.Rectifier.RectifierID_MGE", D_SRO,
                                new HIDNode[] {
                                                D_UPS, D_POWER_CONVERTER, M_RECTIFIER,
                                                new HIDNode(0xFFFF, 0x17) });
                // Power-module entries use M_POWER_MODULE directly under D_UPS, three nodes for
                // values and four with D_PRESENT_STATUS. Leaves run 0xFFFF with second values 0x26
                // to 0x2C.
                put("PowerModule.AvailablePowerSource_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, M_POWER_MODULE,
                                                new HIDNode(0xFFFF, 0x2B) });
                put("PowerModule.CurrentPowerSource_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, M_POWER_MODULE,
                                                new HIDNode(0xFFFF, 0x28) });
                put("PowerModule.PowerRate_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, M_POWER_MODULE,
                                                new HIDNode(0xFFFF, 0x26) });
                put("PowerModule.PowerSource_MGE", D_DRO,
                                new HIDNode[] {
                                                D_UPS, M_POWER_MODULE,
                                                new HIDNode(0xFFFF, 0x27) });
                // CommunicationLost_MGE uses the standard (0x84,0x73) leaf; ProtectionLost (0x2C)
                // and RedundancyLost (0x2A) use 0xFFFF leaves.
                put("PowerModule.PresentStatus.CommunicationLost_MGE", D_DRO,
                                new HIDNode[] {D_UPS, M_POWER_MODULE,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x73) });
                put("PowerModule.PresentStatus.ProtectionLost_MGE", D_DRO,
                                new HIDNode[] {D_UPS, M_POWER_MODULE,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x2C) });
                put("PowerModule.PresentStatus.RedundancyLost_MGE", D_DRO,
                                new HIDNode[] {D_UPS, M_POWER_MODULE,
                                                D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x2A) });
                // RedundancyLevel_MGE (0xFFFF,0x29) is the only D_MRW power-module entry.
                put("PowerModule.RedundancyLevel_MGE", D_MRW,
                                new HIDNode[] {D_UPS, M_POWER_MODULE,
                                                new HIDNode(0xFFFF, 0x29) });
                // PowerSummary block: three-node chains D_UPS, D_POWER_SUMMARY, leaf, with all
                // four poll codes in use. DelayBeforeReboot is D_MRW while DelayBeforeShutdown and
                // DelayBeforeStartup further on are D_DRW.
                put("PowerSummary.DelayBeforeReboot", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x55) });
                // RemainingTimeLimit (0x85,0x2A) is D_DRW here, while Battery.RemainingTimeLimit
                // with the same leaf is D_DRO.
                put("PowerSummary.RemainingTimeLimit", D_DRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x2A) });
                // WarningCapacityLimit (0x85,0x8C) and CapacityGranularity1 (0x85,0x8D) are used
                // only in this block.
                put("PowerSummary.WarningCapacityLimit", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x8C) });
                put("PowerSummary.AudibleAlarmControl", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x5A) });
                put("PowerSummary.CapacityGranularity1", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x8D) });
                // CapacityMode (0x85,0x2C) is D_SRO; it shares the second value 0x2C with
                // PowerModule.PresentStatus.ProtectionLost_MGE, but with first value 0x85 instead
                // of 0xFFFF.
                put("PowerSummary.CapacityMode", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x2C) });
                put("PowerSummary.ConfigVoltage", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x40) });
                // Country_MGE (0xFFFF,0x95) is D_SRO; the summary's other _MGE settings follow the
                // same three-node shape.
                put("PowerSummary.Country_MGE", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0xFFFF, 0x95) });
                // Current (0x84,0x31) is D_SRO here, while every other Current entry in the table
                // is tied to an input, inverter or output path.
                put("PowerSummary.Current", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x31) });
                put("PowerSummary.DelayBeforeShutdown", D_DRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x57) });
                put("PowerSummary.DelayBeforeStartup", D_DRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x56) });
                // DesignCapacity and FullChargeCapacity (0x85,0x83 and 0x85,0x67) are both D_SRO
                // at summary level.
                put("PowerSummary.DesignCapacity", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x83) });
                put("PowerSummary.FullChargeCapacity", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x67) });
                // Keys beginning with i, such as iManufacturer (0x84,0xFD), iProduct (0xFE) and
                // iSerialNumber (0xFF), are D_SRO three-node paths.
                put("PowerSummary.iDeviceChemistery", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x89) });
                put("PowerSummary.iManufacturer", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0x84, 0xFD) });
                // iModel_MGE (0xFFFF,0xF0) shares its leaf with Reserved.Reserved.DSP_Upgrade_MGE
                // at the end of the constructor, which has M_PHASE where this has D_POWER_SUMMARY.
                put("PowerSummary.iModel_MGE", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0xF0) });
                put("PowerSummary.iName", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x01) });
                put("PowerSummary.iOEMInformation", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x8F) });
                put("PowerSummary.iProduct", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0x84, 0xFE) });
                put("PowerSummary.iSerialNumber", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0x84, 0xFF) });
                // iVersion_MGE, iTechnicalLevel_MGE and iPartNumber_MGE use 0xFFFF leaves with
                // consecutive second values 0xF1, 0xF2 and 0xF3.
                put("PowerSummary.iVersion_MGE", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0xF1) });
                put("PowerSummary.iTechnicalLevel_MGE", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0xF2) });
                put("PowerSummary.iPartNumber_MGE", D_SRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0xF3) });
                // PercentLoad (0x84,0x35) is D_DRO here as in the outlet, output and phase
                // entries.
                put("PowerSummary.PercentLoad", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x35) });
                // PowerSummary status flags have four nodes: D_UPS, D_POWER_SUMMARY,
                // D_PRESENT_STATUS, leaf. They mirror the top-level PresentStatus block near the
                // end, which drops D_POWER_SUMMARY and so has three nodes.
                put("PowerSummary.PresentStatus.Good", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x61) });
                put("PowerSummary.PresentStatus.InternalFailure", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x62) });
                put("PowerSummary.PresentStatus.VoltageOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x63) });
                put("PowerSummary.PresentStatus.FrequencyOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x64) });
                // Overload here ends in D_OVERLOAD, matching the converter and top-level Overload
                // flags.
                put("PowerSummary.PresentStatus.Overload", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                D_OVERLOAD });
                put("PowerSummary.PresentStatus.OverCharged", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x66) });
                put("PowerSummary.PresentStatus.OverTemperature", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x67) });
                put("PowerSummary.PresentStatus.ShutdownRequested", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x68) });
                put("PowerSummary.PresentStatus.ShutdownImminent", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x69) });
                put("PowerSummary.PresentStatus.SwitchOnOff", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6B) });
                put("PowerSummary.PresentStatus.Switchable", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6C) });
                put("PowerSummary.PresentStatus.Used", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6D) });
                put("PowerSummary.PresentStatus.Boost", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6E) });
                put("PowerSummary.PresentStatus.Buck", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x6F) });
                // Initialized (0x70) and Tested (0x71) appear only here and in the top-level
                // PresentStatus block.
                put("PowerSummary.PresentStatus.Initialized", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x70) });
                put("PowerSummary.PresentStatus.Tested", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x71) });
                put("PowerSummary.PresentStatus.AwaitingPower", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x72) });
                put("PowerSummary.PresentStatus.CommunicationLost", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x73) });
                // The Batt flags reuse the 0x85 leaves of the first Battery.PresentStatus block,
                // inserted under D_POWER_SUMMARY, so their chains are four nodes instead of three.
                put("PowerSummary.PresentStatus.Batt.TerminateCharge", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x40) });
                put("PowerSummary.PresentStatus.Batt.TerminateDischarge", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x41) });
                put("PowerSummary.PresentStatus.Batt.BelowRemainingCapLimit",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x42) });
                put("PowerSummary.PresentStatus.Batt.RemainingTimeLmtExpired",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x43) });
                put("PowerSummary.PresentStatus.Batt.Charging", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x44) });
                put("PowerSummary.PresentStatus.Batt.Discharging", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x45) });
                put("PowerSummary.PresentStatus.Batt.FullyCharged", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x46) });
                put("PowerSummary.PresentStatus.Batt.FullyDischarged", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x47) });
                put("PowerSummary.PresentStatus.Batt.ConditioningFlag", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x48) });
                put("PowerSummary.PresentStatus.Batt.NeedReplacement", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x4B) });
                // ACPresent through VoltageNotRegulated run 0xD0 to 0xDB, matching the second
                // group of battery flags one-to-one.
                put("PowerSummary.PresentStatus.Batt.ACPresent", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD0) });
                put("PowerSummary.PresentStatus.Batt.BatteryPresent", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD1) });
                put("PowerSummary.PresentStatus.Batt.PowerFail", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD2) });
                put("PowerSummary.PresentStatus.Batt.AlarmInhibited", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD3) });
                put("PowerSummary.PresentStatus.Batt.ThermistorUnderRange",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD4) });
                put("PowerSummary.PresentStatus.Batt.ThermistorHot", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD5) });
                put("PowerSummary.PresentStatus.Batt.ThermistorCold", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD6) });
                put("PowerSummary.PresentStatus.Batt.ThermistorOverRange",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD7) });
                put("PowerSummary.PresentStatus.Batt.VoltageOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD8) });
                put("PowerSummary.PresentStatus.Batt.CurrentOutOfRange", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xD9) });
                put("PowerSummary.PresentStatus.Batt.CurrentNotRegulated", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xDA) });
                put("PowerSummary.PresentStatus.Batt.VoltageNotRegulated",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0xDB) });
                // Rechargeable (0x85,0x8B) is D_DRO under the status node, while
                // PowerSummary.Rechargeable uses the same leaf at three nodes with D_MRW.
                put("PowerSummary.PresentStatus.Batt.Rechargeable", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0x85, 0x8B) });
                // ConfigurationFailure_MGE (0x2D), DataValid_MGE (0x99), EmergencyStop_MGE (0x68)
                // and FanFailure_MGE (0x77) use 0xFFFF leaves; EmergencyStop shares 0x68 with
                // ShutdownRequested, which uses first value 0x84.
                put("PowerSummary.PresentStatus.ConfigurationFailure_MGE",
                                D_DRO, new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x2D) });
                put("PowerSummary.PresentStatus.DataValid_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x99) });
                put("PowerSummary.PresentStatus.EmergencyStop_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x68) });
                put("PowerSummary.PresentStatus.FanFailure_MGE", D_DRO,
                                new HIDNode[] { D_UPS, D_POWER_SUMMARY, D_PRESENT_STATUS,
                                                new HIDNode(0xFFFF, 0x77) });
                // Writable counterpart of PresentStatus.Batt.Rechargeable, without the status
                // node.
                put("PowerSummary.Rechargeable", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x8B) });
                put("PowerSummary.RemainingCapacity", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x66) });
                // RemainingCapacityLimit (0x85,0x29) is D_MRW, while the outlet _MGE variants of
                // the same leaf are D_DRO. RemainingCapacityLimitSetting_MGE, which follows, uses
                // its own leaf (0xFFFF,0x4D).
                put("PowerSummary.RemainingCapacityLimit", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x29) });
                put("PowerSummary.RemainingCapacityLimitSetting_MGE", D_MRW,
                                new HIDNode[] {
                                                D_UPS, D_POWER_SUMMARY,
                                                new HIDNode(0xFFFF, 0x4D) });
                // RestartLevel_MGE (0xFFFF,0x5F) is D_MRW and used only here.
                put("PowerSummary.RestartLevel_MGE", D_MRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x5F) });
                put("PowerSummary.RunTimeToEmpty", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x85, 0x68) });
                // Schedule_MGE is D_DRW here, against D_DRO for PowerConverter.Output.Schedule_MGE
                // with the same leaf.
                put("PowerSummary.Schedule_MGE", D_DRW, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x48) });
                // Summary-level timers use (0xFFFF,0x5D) and (0xFFFF,0x5E), the same leaves as the
                // Outlet[2] to Outlet[5] _MGE timers.
                put("PowerSummary.ShutdownTimer_MGE", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x5D) });
                put("PowerSummary.StartupTimer_MGE", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x5E) });
                put("PowerSummary.Temperature", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x36) });
                // Time_MGE (0xFFFF,0x97) is also the last node of Statistic[2] to
                // Statistic[4].Time_MGE behind the statistic nodes.
                put("PowerSummary.Time_MGE", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x97) });
                put("PowerSummary.Voltage", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY,
                                new HIDNode(0x84, 0x30) });
                // Mode_MGE is D_DRO at summary level; ProtocolVersion_MGE (0xFFFF,0xE2) is the
                // only entry with that leaf.
                put("PowerSummary.Mode_MGE", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0x94) });
                put("PowerSummary.ProtocolVersion_MGE", D_DRO, new HIDNode[] {
                                D_UPS, D_POWER_SUMMARY, new HIDNode(0xFFFF, 0xE2) });
                // Top-level status block: three nodes, D_UPS, D_PRESENT_STATUS, leaf. It repeats
                // the non-Batt PowerSummary flags and adds NeedReplacement, the only leaf in the
                // block whose first value is 0x85.
                put("PresentStatus.Good",
                                D_DRO, new HIDNode[] { D_UPS, D_PRESENT_STATUS,
                                                new HIDNode(0x84, 0x61) });
                put("PresentStatus.InternalFailure", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x62) });
                // Same node contents and code as Battery.PresentStatus.NeedReplacement near the
                // start, so the two keys lead to two HIDData objects with equal chains.
                put("PresentStatus.NeedReplacement", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x85, 0x4B) });
                put("PresentStatus.VoltageOutOfRange", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x63) });
                put("PresentStatus.FrequencyOutOfRange", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x64) });
                // Overload is the only top-level flag without a new HIDNode; the chain is D_UPS,
                // D_PRESENT_STATUS, D_OVERLOAD.
                put("PresentStatus.Overload", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS, D_OVERLOAD });
                put("PresentStatus.OverCharged", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x66) });
                put("PresentStatus.OverTemperature", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x67) });
                put("PresentStatus.ShutdownRequested", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x68) });
                put("PresentStatus.ShutdownImminent", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x69) });
                put("PresentStatus.SwitchOnOff", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x6B) });
                put("PresentStatus.Switchable", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x6C) });
                put("PresentStatus.Used", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x6D) });
                put("PresentStatus.Boost", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x6E) });
                put("PresentStatus.Buck", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x6F) });
                put("PresentStatus.Initialized", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x70) });
                put("PresentStatus.Tested", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x71) });
                put("PresentStatus.AwaitingPower", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x72) });
                // CommunicationLost (0x84,0x73) closes the top-level block; the same leaf ends the
                // battery, power-module and summary CommunicationLost keys.
                put("PresentStatus.CommunicationLost", D_DRO, new HIDNode[] {
                                D_UPS, D_PRESENT_STATUS,
                                new HIDNode(0x84, 0x73) });
                // Statistic entries: D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT, M_STATISTIC, one of D_1
                // to D_4, then the leaf, six nodes, all D_DRO. Statistic[1] pairs Energy
                // (0xFFFF,0x7C) with Interval (0xFFFF,0x92); Statistic[2] to Statistic[4] each
                // pair one value with Time_MGE (0xFFFF,0x97).
                put("StatisticSystem.Output.Statistic[1].Energy_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT ,M_STATISTIC,D_1,
                                                new HIDNode(0xFFFF, 0x7C) });
                put("StatisticSystem.Output.Statistic[1].Interval_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT, M_STATISTIC, D_1,
                                                new HIDNode(0xFFFF, 0x92)});
                // Statistic[2] pairs RemainingActivePower_MGE with Time_MGE; the same 0x7B leaf
                // sits directly under D_OUTPUT in PowerConverter.Output.RemainingActivePower_MGE.
                put("StatisticSystem.Output.Statistic[2].RemainingActivePower_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT ,M_STATISTIC,D_2,
                                                new HIDNode(0xFFFF, 0x7B) });
                put("StatisticSystem.Output.Statistic[2].Time_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT, M_STATISTIC, D_2,
                                                new HIDNode(0xFFFF, 0x97)});
                // Statistic[3] holds ActivePower with the standard (0x84,0x34) leaf, the only
                // statistic value with first value 0x84.
                put("StatisticSystem.Output.Statistic[3].ActivePower_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT ,M_STATISTIC,D_3,
                                                new HIDNode(0x84, 0x34) });
                put("StatisticSystem.Output.Statistic[3].Time_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT, M_STATISTIC, D_3,
                                                new HIDNode(0xFFFF, 0x97)});
                // Statistic[4] repeats Statistic[1]'s Energy leaf, but pairs it with Time_MGE
                // instead of Interval_MGE.
                put("StatisticSystem.Output.Statistic[4].Energy_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT ,M_STATISTIC,D_4,
                                                new HIDNode(0xFFFF, 0x7C) });
                put("StatisticSystem.Output.Statistic[4].Time_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_STATISTIC_SYSTEM, D_OUTPUT, M_STATISTIC, D_4,
                                                new HIDNode(0xFFFF, 0x97)});
                // APC paths
                put("APC.BattCapBeforeStartup", D_DRW,
                                new HIDNode[] { D_UPS, D_BATTERY, new HIDNode(0xFF86,0x19) });
                // These entries and BattCapBeforeStartup just before them use leaves whose first
                // value is 0xFF86, and all are D_DRW. Chains have three nodes: D_BATTERY for
                // BattCapBeforeStartup, D_OUTPUT for the four that follow.
                put("APC.ShutdownAfterDelay", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT, new HIDNode(0xFF86,0x76) });
                // 0x7c and 0x7C are the same int, so the lowercase hex digit here has no effect;
                // ForcedShutdown and DelayBeforeShutdown differ by one in the second value.
                put("APC.ForcedShutdown", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT, new HIDNode(0xFF86,0x7c) });
                // APC.DelayBeforeShutdown and APC.DelayBeforeStartup share the parents D_UPS,
                // D_OUTPUT with Output.DelayBeforeShutdown and Output.DelayBeforeStartup; the
                // 0xFF86 leaf alone separates them from those entries.
                put("APC.DelayBeforeShutdown", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT, new HIDNode(0xFF86,0x7D) });
                put("APC.DelayBeforeStartup", D_DRW,
                                new HIDNode[] { D_UPS, D_OUTPUT, new HIDNode(0xFF86,0x7E) });
                // Last entry of the constructor: three nodes, D_UPS, M_PHASE, leaf, with no index
                // constant after M_PHASE. Once it is stored the constructor returns, and the table
                // holds every fixed entry before any caller can reach parseHIDData or the public
                // put.
                put("Reserved.Reserved.DSP_Upgrade_MGE", D_DRO, 
                                new HIDNode[] {
                                                D_UPS, M_PHASE, new HIDNode(0xFFFF, 0xF0) });
        }
}
