/*
 * Translates an XCP key string into HID data by looking up an ordered list of HID path strings and
 * returning the first one that the supplied HIDPathData reports as parsed. A static initializer
 * fills a single shared map through addPathItem when the class loads, so the table is complete
 * before either public lookup can run. getParsedHidData walks a key's paths in array order and
 * stops at the first hit, which makes earlier entries take priority over later ones. getHidPaths
 * returns the raw candidate list for a key without consulting any device data. A key missing from
 * the table yields null from both lookups.
 */
package brasanex.shut.xcp;

import java.util.HashMap;
import java.util.Map;

import brasanex.shut.parser.ConstHidPath;
import brasanex.shut.parser.HIDData;
import brasanex.shut.parser.HIDPathData;

//*****************************************************************************
//***** XcpPath2HidPath
//*****************************************************************************

/**
 * This class stores the mapping from XCP token path to HID token path.
 *
 */
public class XcpPath2HidPath
    implements ConstXcpPath, ConstHidPath
{

    /**
     * Shared table from XCP key string to an ordered String[] of candidate HID paths. It is
     * written only by addPathItem, which is called only from the static initializer, so the JVM's
     * class initialization finishes every put before any static method can read it. Because it is
     * a raw Map, values come back as Object and each reader casts them to String[]. Keys are
     * compared with String.equals, so a lookup only matches the exact key text registered here,
     * including its prefix and case.
     */
    private static Map pathData = new HashMap();

    //static initializer
    static
    {
        //nominal va
        addPathItem("XCPHID_NOM_VA", new String[] {
            "Flow.ConfigApparentPower",
            "Flow[4].ConfigApparentPower_MGE"
        });
        //nominal watts
        addPathItem("XCPHID_NOM_WATTS", new String[] {
            "Flow.ConfigActivePower",
            "Flow[4].ConfigActivePower_MGE"
        });
        //Nominal Battery Voltage
        addPathItem("XCPHID_NOM_BATT_VOLTAGE1", new String[] {
            "Battery.ConfigVoltage",
            "BatterySystem.Battery.ConfigVoltage",
            "PowerSummary.ConfigVoltage"
        });
        //Nominal Battery Voltage
        addPathItem("XCPHID_NOM_BATT_VOLTAGE2", new String[] {
            "BatterySystem.Battery.Voltage",
            "Battery.Voltage"
        });
        //Nominal Input Voltage
        addPathItem("XCPHID_NOM_INPUT_VOLTAGE1", new String[] {
            "PowerSummary.Input.ConfigVoltage",
            "Flow.ConfigVoltage"
        });
        //Nominal Input Voltage
        addPathItem("XCPHID_NOM_INPUT_VOLTAGE2", new String[] {
            "Flow[1].ConfigVoltage_MGE",
            "Flow[4].ConfigVoltage_MGE"
        });
        //Nominal Frequency
        addPathItem("XCPHID_NOM_FREQUENCY", new String[] {
            "Flow.ConfigFrequency",
            "Flow[1].ConfigFrequency_MGE",
            "Flow[4].ConfigFrequency_MGE"
        });
        //add capacity mode
        addPathItem("XCPHID_BATT_CAPACITY_MODE", new String[] {
            "PowerSummary.CapacityMode"
        });
        // Four fallbacks, tried in this order: the unindexed converter input, the indexed _MGE
        // input, the PowerSummary status, then the bare PresentStatus path. For example, if the
        // device parses only "PowerSummary.PresentStatus.Boost", the first two lookups miss and
        // that third node is returned, so the fourth is never consulted.
        addPathItem("XCPHID_BOOST_MODE", new String[] {
            "PowerConverter.Input.PresentStatus.Boost",
            "PowerConverter.Input[1].PresentStatus.Boost_MGE",
            "PowerSummary.PresentStatus.Boost",
            "PresentStatus.Boost"
        });
        // Uses the same four-level order as the boost entry above, with Buck in place of Boost, so
        // both flags resolve from the same tier of the HID tree on a given device.
        addPathItem("XCPHID_BUCK_MODE", new String[] {
            "PowerConverter.Input.PresentStatus.Buck",
            "PowerConverter.Input[1].PresentStatus.Buck_MGE",
            "PowerSummary.PresentStatus.Buck",
            "PresentStatus.Buck"
        });
        // The first candidate here is also the only path of XCPHID_BYPASS_MANUAL_TURN_ON, so on a
        // device that parses it both keys return the same HIDData object. This key falls back to
        // the unindexed input path only when that indexed path is absent or unparsed.
        addPathItem("XCPHID_BYPASS_MODE", new String[] {
            "PowerConverter.Input[2].PresentStatus.Used_MGE",
            "PowerConverter.Input.PresentStatus.Used"
        });
        // The key reads the Good status node. getParsedHidData returns that HIDData unchanged, so
        // any relation between the key and the meaning of the value is handled by whoever reads
        // the value, not by this table.
        addPathItem("XCPHID_UPS_OFF", new String[] {
            "PowerSummary.PresentStatus.Good",
            "PresentStatus.Good"
        });

        // The nested PowerSummary battery status is preferred over the top-level Battery status.
        // The second path is used only when the first is missing or unparsed.
        addPathItem("XCPHID_AC_PRESENT", new String[] {
            "PowerSummary.PresentStatus.Batt.ACPresent",
            "Battery.PresentStatus.ACPresent"
        });
        // Each identification key from here down to the manufacturer entry has a single candidate,
        // so if that one path is not parsed the lookup returns null with no fallback.
        addPathItem("XCPHID_IMODEL_MGE", new String[] {
            "PowerSummary.iModel_MGE"
        });
        addPathItem("XCPHID_IVERSION_MGE", new String[] {
            "PowerSummary.iVersion_MGE"
        });
        addPathItem("XCPHID_IPARTNUMBER_MGE", new String[] {
            "PowerSummary.iPartNumber_MGE"
        });
        addPathItem("XCPHID_ISERIALNUMBER", new String[] {
            "PowerSummary.iSerialNumber"
        });
        addPathItem("XCPHID_IPRODUCT", new String[] {
            "PowerSummary.iProduct"
        });
        // Charger keys in this group each point at a single BatterySystem.Charger path. No
        // alternative tree is tried, so devices without that subtree give null for these keys.
        addPathItem("XCPHID_CHARGER_TYPE", new String[] {
            "BatterySystem.Charger.ChargerType_MGE"
        });
        addPathItem("XCPHID_CHARGING", new String[] {
            "PowerSummary.PresentStatus.Batt.Charging"
        });
        addPathItem("XCPHID_CHARGER_FLOATING_MGE", new String[] {
            "BatterySystem.Charger.PresentStatus.Floating_MGE"
        });
        addPathItem("XCPHID_CONVERTERTYPE_MGE", new String[] {
            "PowerConverter.ConverterType_MGE"
        });
        addPathItem("XCPHID_TYPE_MGE", new String[] {
            "PowerConverter.Type_MGE"
        });
        addPathItem("XCPHID_ABMSTATUS_MGE", new String[] {
            "BatterySystem.Charger.ABMStatus_MGE"
        });
        addPathItem("XCPHID_CHARGER_STATUS_MGE", new String[] {
            "BatterySystem.Charger.Status_MGE"
        });
        addPathItem("XCPHID_IMANUFACTURER", new String[] {
            "PowerSummary.iManufacturer"
        });
        // The bracketed two-digit indices are literal parts of the path string, such as
        // "Phase[12]". Each line-to-line key has exactly one candidate, so the lookup succeeds
        // only if that exact indexed string is parsed.
        addPathItem("XCPHID_AB_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[12].Voltage_MGE"
        });
        addPathItem("XCPHID_BC_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[23].Voltage_MGE"
        });
        addPathItem("XCPHID_CA_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[31].Voltage_MGE"
        });
        // Input[1] and Input[2] variants of the same phase voltage are told apart only by the
        // bracketed index in the string. This applies to the input group here and to the bypass
        // group further down.
        addPathItem("XCPHID_AB_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[12].Voltage_MGE"
        });
        addPathItem("XCPHID_BC_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[23].Voltage_MGE"
        });
        addPathItem("XCPHID_CA_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[31].Voltage_MGE"
        });
        addPathItem("XCPHID_AB_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[12].Voltage_MGE"
        });
        addPathItem("XCPHID_BC_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[23].Voltage_MGE"
        });
        addPathItem("XCPHID_CA_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[31].Voltage_MGE"
        });
        // Per-phase input currents have no aggregate fallback, unlike the phase A load and voltage
        // keys further down.
        addPathItem("XCPHID_PHASEA_INPUTCURRENT", new String[] {
            "PowerConverter.Input[1].Phase[1].Current_MGE"
        });
        addPathItem("XCPHID_PHASEB_INPUTCURRENT", new String[] {
            "PowerConverter.Input[1].Phase[2].Current_MGE"
        });
        addPathItem("XCPHID_PHASEC_INPUTCURRENT", new String[] {
            "PowerConverter.Input[1].Phase[3].Current_MGE"
        });
        // Three candidates, from converter output to plain output to outlet. The first is also the
        // second candidate of XCPHID_PHASEA_OUTPUTWATTS, so both keys can resolve to the same
        // node.
        addPathItem("XCPHID_OUTPUTWATTS", new String[] {
            "PowerConverter.Output.ActivePower",
            "Output.ActivePower",
            "OutletSystem.Outlet.ActivePower"
        });
        // Two fallbacks, without the outlet-level path that the active power key above has.
        addPathItem("XCPHID_OUTPUTVA", new String[] {
            "PowerConverter.Output.ApparentPower",
            "Output.ApparentPower"
        });
        // Single candidate, so there is no fallback if the device does not parse it.
        addPathItem("XCPHID_OUTPUTPOWERFACTOR", new String[] {
            "PowerConverter.Output.PowerFactor_MGE"
        });
        addPathItem("XCPHID_OUTPUTFREQUENCY", new String[] {
            "PowerConverter.Output.Frequency"
        });
        // The third candidate is the same string as the only path of XCPHID_BYPASSFREQUENCY. When
        // the first two are absent or unparsed, this key returns the same HIDData as the bypass
        // frequency key.
        addPathItem("XCPHID_INPUTFREQUENCY", new String[] {
            "PowerConverter.Input.Frequency",
            "PowerConverter.Input[1].Frequency_MGE",
            "PowerConverter.Input[2].Frequency_MGE"
        });
        // Single inverter path with no fallback.
        addPathItem("XCPHID_INVERTERFREQUENCY", new String[] {
            "PowerConverter.Inverter.Frequency_MGE"
        });
        addPathItem("XCPHID_BYPASSFREQUENCY", new String[] {
            "PowerConverter.Input[2].Frequency_MGE"
        });
        // Only the PowerSummary current is tried, with no Battery or BatterySystem alternative.
        addPathItem("XCPHID_BATTERYCURRENT", new String[] {
            "PowerSummary.Current"
        });
        // This key lists the same two battery voltage paths as XCPHID_NOM_BATT_VOLTAGE2, but adds
        // PowerSummary first and reverses their order. For example, if "PowerSummary.Voltage" is
        // missing and both others are parsed, this key returns "Battery.Voltage" while the nominal
        // key returns "BatterySystem.Battery.Voltage".
        addPathItem("XCPHID_BATTERYVOLTAGE", new String[] {
            "PowerSummary.Voltage",
            "Battery.Voltage",
            "BatterySystem.Battery.Voltage"
        });
        // PowerSummary comes first and then the two battery subtrees. The same ordering is used
        // for the runtime key below.
        addPathItem("XCPHID_PERCENTBATTERYLEFT", new String[] {
            "PowerSummary.RemainingCapacity",
            "BatterySystem.Battery.RemainingCapacity",
            "Battery.RemainingCapacity"
        });
        // Ordered the same way as the remaining capacity key above, so both resolve from the same
        // subtree when the device has all three.
        addPathItem("XCPHID_BATTTIMEREMAINING", new String[] {
            "PowerSummary.RunTimeToEmpty",
            "BatterySystem.Battery.RunTimeToEmpty",
            "Battery.RunTimeToEmpty"
        });
        // Phase A falls back to three aggregate load paths, while phases B and C below have only
        // their per-phase path. On a device that exposes only "PowerSummary.PercentLoad", phase A
        // returns that node and phases B and C return null.
        addPathItem("XCPHID_PHASEA_PERCENTLOAD", new String[] {
            "PowerConverter.Output.Phase[1].PercentLoad_MGE",
            "PowerSummary.PercentLoad",
            "Output.PercentLoad",
            "OutletSystem.Outlet.PercentLoad"
        });
        // No fallback here, unlike phase A.
        addPathItem("XCPHID_PHASEB_PERCENTLOAD", new String[] {
            "PowerConverter.Output.Phase[2].PercentLoad_MGE"
        });
        addPathItem("XCPHID_PHASEC_PERCENTLOAD", new String[] {
            "PowerConverter.Output.Phase[3].PercentLoad_MGE"
        });
        // Phase A bypass voltage falls back to the unindexed bypass voltage. Phases B and C that
        // follow do not.
        addPathItem("XCPHID_PHASEA_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[1].Voltage_MGE",
            "PowerConverter.Input[2].Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEB_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[2].Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEC_BYPASSVOLTS", new String[] {
            "PowerConverter.Input[2].Phase[3].Voltage_MGE"
        });
        // Four candidates: the per-phase _MGE path, then two aggregate input voltages, then the
        // indexed input's aggregate _MGE voltage. That last one is tried only if all three earlier
        // paths are missing or unparsed.
        addPathItem("XCPHID_PHASEA_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[1].Voltage_MGE",
            "PowerConverter.Input.Voltage",
            "Input.Voltage",
            "PowerConverter.Input[1].Voltage_MGE"
        });
        // Per-phase only, matching the B and C pattern used across this table.
        addPathItem("XCPHID_PHASEB_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[2].Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEC_INPUTVOLTS", new String[] {
            "PowerConverter.Input[1].Phase[3].Voltage_MGE"
        });
        // Phase A inverter voltage falls back to the aggregate inverter voltage, so a single-phase
        // device still resolves this key.
        addPathItem("XCPHID_PHASEA_INVERTERVOLTS", new String[] {
            "PowerConverter.Inverter.Phase[1].Voltage_MGE",
            "PowerConverter.Inverter.Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEB_INVERTERVOLTS", new String[] {
            "PowerConverter.Inverter.Phase[2].Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEC_INVERTERVOLTS", new String[] {
            "PowerConverter.Inverter.Phase[3].Voltage_MGE"
        });
        // Only the PowerSummary temperature is tried, separate from the battery temperature key
        // further down.
        addPathItem("XCPHID_AMBIENTTEMPERATURE", new String[] {
            "PowerSummary.Temperature"
        });
        // Phase A load current falls back to the aggregate output current, following the same
        // phase A pattern as the voltage and power keys.
        addPathItem("XCPHID_PHASEA_LOADCURRENT", new String[] {
            "PowerConverter.Output.Phase[1].Current_MGE",
            "PowerConverter.Output.Current"
        });
        addPathItem("XCPHID_PHASEB_LOADCURRENT", new String[] {
            "PowerConverter.Output.Phase[2].Current_MGE"
        });
        addPathItem("XCPHID_PHASEC_LOADCURRENT", new String[] {
            "PowerConverter.Output.Phase[3].Current_MGE"
        });
        // The positive and negative rail keys differ only in the rectifier phase index, [1] versus
        // [2].
        addPathItem("XCPHID_POSITIVEDCLINKRAILVOLTAGE", new String[] {
            "PowerConverter.Rectifier.Phase[1].Voltage"
        });
        addPathItem("XCPHID_NEGATIVEDCLINKRAILVOLTAGE", new String[] {
            "PowerConverter.Rectifier.Phase[2].Voltage"
        });
        // The BatterySystem path is preferred over the top-level Battery path.
        addPathItem("XCPHID_BATTERYTEMPERATURE", new String[] {
            "BatterySystem.Temperature",
            "Battery.Temperature"
        });
        // Three candidates for phase A output voltage, ending with the top-level Output path.
        addPathItem("XCPHID_PHASEA_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[1].Voltage_MGE",
            "PowerConverter.Output.Voltage",
            "Output.Voltage"
        });
        addPathItem("XCPHID_PHASEB_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[2].Voltage_MGE"
        });
        addPathItem("XCPHID_PHASEC_OUTPUTVOLTS", new String[] {
            "PowerConverter.Output.Phase[3].Voltage_MGE"
        });

        // The second candidate is the first candidate of XCPHID_OUTPUTWATTS. On a device without
        // per-phase power, both keys therefore return the same HIDData.
        addPathItem("XCPHID_PHASEA_OUTPUTWATTS", new String[] {
            "PowerConverter.Output.Phase[1].ActivePower_MGE",
            "PowerConverter.Output.ActivePower"
        });

        // Phase B and C output power have only their per-phase path.
        addPathItem("XCPHID_PHASEB_OUTPUTWATTS", new String[] {
            "PowerConverter.Output.Phase[2].ActivePower_MGE"
        });
        addPathItem("XCPHID_PHASEC_OUTPUTWATTS", new String[] {
            "PowerConverter.Output.Phase[3].ActivePower_MGE"
        });
        // The peak factor keys for the three phases each have a single per-phase path, indexed 1
        // to 3.
        addPathItem("XCPHID_PHASEA_CF_OUT", new String[] {
            "PowerConverter.Output.Phase[1].PeakFactor_MGE"
        });
        addPathItem("XCPHID_PHASEB_CF_OUT", new String[] {
            "PowerConverter.Output.Phase[2].PeakFactor_MGE"
        });
        addPathItem("XCPHID_PHASEC_CF_OUT", new String[] {
            "PowerConverter.Output.Phase[3].PeakFactor_MGE"
        });
        // Bypass currents use Input[2] with phase indices 1 to 3 and no aggregate fallback.
        addPathItem("XCPHID_PHASEA_BYPASSCURRENT", new String[] {
            "PowerConverter.Input[2].Phase[1].Current_MGE"
        });
        addPathItem("XCPHID_PHASEB_BYPASSCURRENT", new String[] {
            "PowerConverter.Input[2].Phase[2].Current_MGE"
        });
        addPathItem("XCPHID_PHASEC_BYPASSCURRENT", new String[] {
            "PowerConverter.Input[2].Phase[3].Current_MGE"
        });
        // The Statistic indices pair up across this table: [4] with XCPHID_OUTPUT_KWHOUR, [1] with
        // XCPHID_CONSUMPTIONPERIOD_MGE, [3] with XCPHID_OUTPUT_PEAK_WATTS, and [2] with
        // XCPHID_MINIMUM_HEADROOM_WATTS. Editing one index without its partner would split a time
        // from its value.
        addPathItem("XCPHID_TIME_OUTPUT_KWHOUR", new String[] {
            "StatisticSystem.Output.Statistic[4].Time_MGE"
        });
        // The energy value of Statistic[1]. Its interval is registered under
        // XCPHID_CONSUMPTIONPERIOD_MGE.
        addPathItem("XCPHID_OUTPUT_INTERVAL_KWH", new String[] {
            "StatisticSystem.Output.Statistic[1].Energy_MGE"
        });
        addPathItem("XCPHID_TIME_OUTPUT_PEAK_WATTS", new String[] {
            "StatisticSystem.Output.Statistic[3].Time_MGE"
        });
        // Live headroom from the converter output. The minimum recorded headroom comes from
        // Statistic[2] further down.
        addPathItem("XCPHID_HEADROOM_WATTS", new String[] {
            "PowerConverter.Output.RemainingActivePower_MGE"
        });
        addPathItem("XCPHID_TIME_MINIMUM_HEADROOM_WATTS", new String[] {
            "StatisticSystem.Output.Statistic[2].Time_MGE"
        });
        // The inverter voltage-limit flags are single _MGE paths under Inverter.PresentStatus.
        addPathItem("XCPHID_INVERTER_ACOVERVOLTAGE", new String[] {
            "PowerConverter.Inverter.PresentStatus.VoltageTooHigh_MGE"
        });
        addPathItem("XCPHID_INVERTER_ACUNDERVOLTAGE", new String[] {
            "PowerConverter.Inverter.PresentStatus.VoltageTooLow_MGE"
        });
        addPathItem("XCPHID_BYPASS_UNDEROROVERFREQUENCY", new String[] {
            "PowerConverter.Input[2].PresentStatus.FrequencyOutOfRange_MGE"
        });
        // The input voltage-limit flags use the indexed Input[1], not the unindexed input that the
        // frequency key below tries first.
        addPathItem("XCPHID_INPUT_ACOVERVOLTAGE", new String[] {
            "PowerConverter.Input[1].PresentStatus.VoltageTooHigh_MGE"
        });
        addPathItem("XCPHID_INPUT_ACUNDERVOLTAGE", new String[] {
            "PowerConverter.Input[1].PresentStatus.VoltageTooLow_MGE"
        });
        // Same four-tier order as the boost and buck keys: converter input, indexed input,
        // PowerSummary, bare PresentStatus.
        addPathItem("XCPHID_INPUT_UNDEROROVERFREQ", new String[] {
            "PowerConverter.Input.PresentStatus.FrequencyOutOfRange",
            "PowerConverter.Input[1].PresentStatus.FrequencyOutOfRange_MGE",
            "PowerSummary.PresentStatus.FrequencyOutOfRange",
            "PresentStatus.FrequencyOutOfRange"
        });
        // Single PowerSummary path with no alternative.
        addPathItem("XCPHID_REMOTE_EMERGENCYPOWEROFF", new String[] {
            "PowerSummary.PresentStatus.EmergencyStop_MGE"
        });
        // This path is also the second candidate of XCPHID_HEATSINK_OVERTEMP, so the two keys can
        // return the same node.
        addPathItem("XCPHID_STATICSWITCH_OVERTEMPERATURE", new String[] {
            "PowerConverter.Input[2].PresentStatus.OverTemperature_MGE"
        });
        addPathItem("XCPHID_CHARGER_OVERTEMPERATURE", new String[] {
            "BatterySystem.Charger.PresentStatus.OverTemperature"
        });
        // The nested PowerSummary battery status comes first, then the top-level Battery status.
        addPathItem("XCPHID_CHARGER_OVRVOLTORCURR", new String[] {
            "PowerSummary.PresentStatus.Batt.CurrentNotRegulated",
            "Battery.PresentStatus.CurrentNotRegulated"
        });
        addPathItem("XCPHID_INV_OVERTEMPERATURE", new String[] {
            "PowerConverter.Inverter.PresentStatus.OverTemperature_MGE"
        });
        // The third candidate is the only path of XCPHID_L1_OVERLOAD_EXTREME_LEVEL. If the two
        // output paths are missing, both keys return the same node.
        addPathItem("XCPHID_OUTPUT_OVERLOAD", new String[] {
            "PowerConverter.Output.PresentStatus.Overload",
            "Output.PresentStatus.Overload",
            "PowerSummary.PresentStatus.Overload"
        });
        // The rectifier and inverter overcurrent keys read the Overload_MGE flag of their
        // respective converter stage.
        addPathItem("XCPHID_RECT_INPUTOVERCURRENT", new String[] {
            "PowerConverter.Rectifier.PresentStatus.Overload_MGE"
        });
        addPathItem("XCPHID_INV_OUTPUTOVERCURRENT", new String[] {
            "PowerConverter.Inverter.PresentStatus.Overload_MGE"
        });
        // The + joins compile-time constants, so the stored candidate is the single concatenated
        // string. Only that joined text is matched by getHidPaths and getParsedHidData.
        addPathItem("XCPHID_DC_LINKOVERVOLTAGE", new String[] {
            "PowerConverter.Rectifier.PresentStatus." +
            "HighPosCBusVoltage_MGE",
            "PowerConverter.Rectifier.PresentStatus." +
            "HighNegDCBusVoltage_MGE"
        });
        // Two candidates built by concatenation. Only the first one the device parses is returned,
        // not both.
        addPathItem("XCPHID_DC_LINKUNDERVOLTAGE", new String[] {
            "PowerConverter.Rectifier.PresentStatus." +
            "LowPosDCBusVoltage_MGE",
            "PowerConverter.Rectifier.PresentStatus." +
            "LowNegDCBusVoltage_MGE"
        });
        // The rectifier and inverter internal-failure keys differ only in the converter stage
        // segment of the path.
        addPathItem("XCPHID_CHECK_RECTIFIER", new String[] {
            "PowerConverter.Rectifier.PresentStatus.InternalFailure_MGE"
        });
        addPathItem("XCPHID_INVERTER_FAULT", new String[] {
            "PowerConverter.Inverter.PresentStatus.InternalFailure_MGE"
        });
        // Charger internal failure is tried first, then two battery voltage-regulation statuses.
        // The key resolves to whichever of these three different nodes is parsed first.
        addPathItem("XCPHID_CHARGER_FAILURE", new String[] {
            "BatterySystem.Charger.PresentStatus.InternalFailure",
            "PowerSummary.PresentStatus.Batt.VoltageNotRegulated",
            "Battery.PresentStatus.VoltageNotRegulated"
        });
        addPathItem("XCPHID_CHECK_STATICSWITCH", new String[] {
            "PowerConverter.Input[2].PresentStatus.InternalFailure_MGE"
        });
        // PowerSummary nested battery status first, then the top-level Battery status.
        addPathItem("XCPHID_BATTERY_CURRENTLIMIT", new String[] {
            "PowerSummary.PresentStatus.Batt.CurrentOutOfRange",
            "Battery.PresentStatus.CurrentOutOfRange"
        });
        // The key prefix here differs from the XCPHID_ keys around it. Because lookup is an exact
        // string match, callers must use this exact text.
        addPathItem("XCPSHUT_NONVOLATILE_MEMORY_FAILURE", new String[] {
            "PowerSummary.PresentStatus.ConfigurationFailure_MGE"
        });
        // The converter input is tried first, then PowerSummary, then the bare PresentStatus path.
        addPathItem("XCPHID_SHUTDOWN_IMMINENT", new String[] {
            "PowerConverter.Input.PresentStatus.ShutdownImminent",
            "PowerSummary.PresentStatus.ShutdownImminent",
            "PresentStatus.ShutdownImminent"
        });
        // This key lists the top-level Battery path before the PowerSummary nested one, the
        // reverse of most battery status keys in this table.
        addPathItem("XCPHID_AID_BATTERY_LOW1", new String[] {
            "Battery.PresentStatus.BelowRemainingCapLimit",
            "PowerSummary.PresentStatus.Batt.BelowRemainingCapLimit"
        });
        // The first candidate is also the first candidate of XCPHID_UTILITY_NOTPRESENT. Where the
        // device parses it, both keys return the same node.
        addPathItem("XCPHID_UTILITY_FAIL", new String[] {
            "PowerConverter.Input[1].PresentStatus.VoltageOutOfRange_MGE",
            "PowerConverter.Input.PresentStatus.VoltageOutOfRange",
            "PowerSummary.PresentStatus.VoltageOutOfRange",
            "PresentStatus.VoltageOutOfRange"
        });
        // Single output short-circuit path. The rectifier short-circuit key near the end of the
        // table uses a separate path.
        addPathItem("XCPHID_OUTPUT_SHORTCIRCUIT", new String[] {
            "PowerConverter.Output.PresentStatus.ShortCircuit_MGE"
        });
        // If the shared indexed input path is absent, this key falls back to battery power-fail
        // statuses. Those are the same paths XCPHID_UPS_ON_BATTERY2 uses.
        addPathItem("XCPHID_UTILITY_NOTPRESENT", new String[] {
            "PowerConverter.Input[1].PresentStatus.VoltageOutOfRange_MGE",
            "PowerSummary.PresentStatus.Batt.PowerFail",
            "Battery.PresentStatus.PowerFail"
        });
        // Three-tier order: converter input, PowerSummary, bare PresentStatus.
        addPathItem("XCPHID_FULLTIMECHARGING", new String[] {
            "PowerConverter.Input.PresentStatus.OverCharged",
            "PowerSummary.PresentStatus.OverCharged",
            "PresentStatus.OverCharged"
        });
        // The PowerModule _MGE path is preferred, then PowerSummary, then bare PresentStatus.
        addPathItem("XCPHID_INTERNAL_COMM_FAILURE", new String[] {
            "PowerModule.PresentStatus.CommunicationLost_MGE",
            "PowerSummary.PresentStatus.CommunicationLost",
            "PresentStatus.CommunicationLost"
        });
        // The battery subtree's _MGE flag is tried first, then nested and top-level battery
        // out-of-range statuses.
        addPathItem("XCPHID_BATTERY_DCOVERVOLTAGE", new String[] {
            "BatterySystem.Battery.PresentStatus.VoltageTooHigh_MGE",
            "PowerSummary.PresentStatus.Batt.VoltageOutOfRange",
            "Battery.PresentStatus.VoltageOutOfRange"
        });
        // The second candidate is the only path of XCPHID_STATICSWITCH_OVERTEMPERATURE. The third
        // is a PowerSummary aggregate.
        addPathItem("XCPHID_HEATSINK_OVERTEMP", new String[] {
            "PowerConverter.Input.PresentStatus.OverTemperature",
            "PowerConverter.Input[2].PresentStatus.OverTemperature_MGE",
            "PowerSummary.PresentStatus.OverTemperature"
        });
        // The table resolves control paths the same way as status paths. This key and the next
        // return the HIDData for the bypass switch-on and switch-off controls.
        addPathItem("XCPHID_TO_BYPASS_COMMAND", new String[] {
            "PowerConverter.Input[2].SwitchOnControl_MGE"
        });
        addPathItem("XCPHID_FROM_BYPASS_COMMAND", new String[] {
            "PowerConverter.Input[2].SwitchOffControl_MGE"
        });
        // Single inverter current-limit path.
        addPathItem("XCPHID_INV_L1_CURRENT_LIMIT", new String[] {
            "PowerConverter.Inverter.PresentStatus.CurrentLimitation_MGE"
        });
        // Single bypass Good_MGE path. Any meaning attached to its value is left to the reader of
        // the returned HIDData.
        addPathItem("XCPHID_BYPASS_SOURCE_OUTOF_TOLERANCE", new String[] {
            "PowerConverter.Input[2].PresentStatus.Good_MGE"
        });
        // Resolution depends only on whether a path is parsed, not on its value. If the
        // short-circuit node is parsed, it is returned even when the breaker or fuse node would
        // carry the active condition.
        addPathItem("XCPHID_INVERTER_TRIPPED", new String[] {
            "PowerConverter.Inverter.PresentStatus.ShortCircuit_MGE",
            "PowerConverter.Inverter.PresentStatus.CircuitBreaker_MGE",
            "PowerConverter.Inverter.PresentStatus.FuseFault_MGE"
        });
        // The thermal overload flag is separate from the inverter over-temperature key above.
        addPathItem("XCPHID_INVERTER_OVER_TEMPERATURE_TRIP", new String[] {
            "PowerConverter.Inverter.PresentStatus.ThermalOverload_MGE"
        });
        // Reads the Chopper stage's internal failure flag.
        addPathItem("XCPHID_DCDC_CONVERTER_TRIPPED", new String[] {
            "PowerConverter.Chopper.PresentStatus.InternalFailure_MGE"
        });
        // The key string is on this line and its array starts on the next, so the registered key
        // is exactly the literal shown.
        addPathItem("XCPHID_DC_UNDER_VOLTAGE_WHILE_CHARGER_IS_FULL_ON",
            new String[] {
            "BatterySystem.Charger.PresentStatus.VoltageTooLow_MGE"
        });
        // Nested PowerSummary status before the top-level Battery status.
        addPathItem("XCPHID_BATT_TOT_DISCHARGED", new String[] {
            "PowerSummary.PresentStatus.Batt.FullyDischarged",
            "Battery.PresentStatus.FullyDischarged"
        });
        // Single PowerModule path with no fallback.
        addPathItem("XCPHID_LOSS_OF_REDUNDANCY", new String[] {
            "PowerModule.PresentStatus.RedundancyLost_MGE"
        });
        // Shares its only path with the first candidate of XCPHID_BYPASS_MODE.
        addPathItem("XCPHID_BYPASS_MANUAL_TURN_ON", new String[] {
            "PowerConverter.Input[2].PresentStatus.Used_MGE"
        });
        // Single charger status path.
        addPathItem("XCPHID_BATTERY_NEEDS_SERVICE", new String[] {
            "BatterySystem.Charger.PresentStatus.Used"
        });
        // The three overload levels map to Overload[1], Overload[2] and finally the PowerSummary
        // overload status, which XCPHID_OUTPUT_OVERLOAD also lists.
        addPathItem("XCPHID_L1_OVERLOAD", new String[] {
            "PowerConverter.Output.Overload[1].PresentStatus.OverThreshold_MGE"
        });
        addPathItem("XCPHID_L1_OVERLOAD_HIGH_LEVEL", new String[] {
            "PowerConverter.Output.Overload[2].PresentStatus.OverThreshold_MGE"
        });
        addPathItem("XCPHID_L1_OVERLOAD_EXTREME_LEVEL", new String[] {
            "PowerSummary.PresentStatus.Overload"
        });
        // The two on-battery keys read different battery statuses, discharging here and power fail
        // in the next entry. A caller can query each one separately.
        addPathItem("XCPHID_UPS_ON_BATTERY1", new String[] {
            "PowerSummary.PresentStatus.Batt.Discharging",
            "Battery.PresentStatus.Discharging"
        });
        // Identical to the last two candidates of XCPHID_UTILITY_NOTPRESENT, in the same order.
        addPathItem("XCPHID_UPS_ON_BATTERY2", new String[] {
            "PowerSummary.PresentStatus.Batt.PowerFail",
            "Battery.PresentStatus.PowerFail"
        });
        // Three-tier order: converter input, PowerSummary, bare PresentStatus.
        addPathItem("XCPHID_WAIT_FOR_UTIL_INPUT", new String[] {
            "PowerConverter.Input.PresentStatus.AwaitingPower",
            "PowerSummary.PresentStatus.AwaitingPower",
            "PresentStatus.AwaitingPower"
        });
        // Nested PowerSummary battery status first, then the top-level Battery status.
        addPathItem("XCPHID_BATTERY_TEST_FAILED", new String[] {
            "PowerSummary.PresentStatus.Batt.NeedReplacement",
            "Battery.PresentStatus.NeedReplacement"
        });
        // The fuse and fan keys each have a single path, under the battery subtree and
        // PowerSummary respectively.
        addPathItem("XCPHID_CHECK_FUSE", new String[] {
            "BatterySystem.Battery.PresentStatus.FuseFault_MGE"
        });
        addPathItem("XCPHID_CHECK_FAN", new String[] {
            "PowerSummary.PresentStatus.FanFailure_MGE"
        });
        // Five wiring-fault locations across both inputs. Only the first parsed one is returned,
        // so a fault flagged on a later path is not seen while an earlier path is parsed.
        addPathItem("XCPHID_SITE_WIRING_FAULT", new String[] {
            "PowerConverter.Input[1].PresentStatus.WiringFault_MGE",
            "PowerConverter.Input[1].Neutral.PresentStatus." +
            "WiringFault_MGE",
            "PowerConverter.Input[1].Phase.PresentStatus." +
            "WiringFault_MGE",
            "PowerConverter.Input[2].Phase.PresentStatus.WiringFault_MGE",
            "PowerConverter.Input[2].PresentStatus.WiringFault_MGE"
        });
        // Reads the battery Present status. The returned HIDData is handed back unchanged, so how
        // presence relates to the key is decided by the reader.
        addPathItem("XCPHID_BATTERIES_DISCONNECTED", new String[] {
            "BatterySystem.Battery.PresentStatus.Present"
        });
        // Input[5] Used_MGE. The Switchable_MGE flag of the same input is registered under
        // XCPHID_ECONOMY_MODE and XCPHID_INPUT5_SWITCHABLE.
        addPathItem("XCPHID_HIEFFICIENCY_MODE", new String[] {
            "PowerConverter.Input[5].PresentStatus.Used_MGE"
        });
        // Four candidates, with the top-level Output status tried last.
        addPathItem("XCPHID_SYSTEM_ALARM_ACTIVE", new String[] {
            "PowerConverter.Output.PresentStatus.InternalFailure",
            "PowerSummary.PresentStatus.InternalFailure",
            "PresentStatus.InternalFailure",
            "Output.PresentStatus.InternalFailure"
        });
        // The concatenated path is stored as one joined string.
        addPathItem("XCPHID_CURRENT_BALANCE_FAILURE", new String[] {
            "PowerConverter.Rectifier.PresentStatus." +
            "DCBusUnbalanced_MGE"
        });
        // The bypass condition keys that follow each read one Input[2] status flag, with no
        // alternative path.
        addPathItem("XCPHID_BATTERY_OVERTEMPERATURE", new String[] {
            "BatterySystem.Battery.PresentStatus.OverTemperature"
        });
        addPathItem("XCPHID_BYPASS_OVERLOAD", new String[] {
            "PowerConverter.Input[2].PresentStatus.Overload_MGE"
        });
        addPathItem("XCPHID_BYPASS_PHASEOUTOFRANGE", new String[] {
            "PowerConverter.Input[2].PresentStatus.PhaseOutOfRange_MGE"
        });
        addPathItem("XCPHID_BYPASS_VOLTAGEOUTOFRANGE", new String[] {
            "PowerConverter.Input[2].PresentStatus.VoltageOutOfRange_MGE"
        });
        addPathItem("XCPHID_BYPASS_THERMALOVERLOAD", new String[] {
            "PowerConverter.Input[2].PresentStatus.ThermalOverload_MGE"
        });
        // Three candidates for the battery test node. BatterySystem is tried before Battery, and
        // the nested battery path comes last.
        addPathItem("XCPHID_BATTERY_TEST", new String[] {
            "BatterySystem.Test",
            "Battery.Test",
            "BatterySystem.Battery.Test"
        });
        // The top-level Battery limit is tried first, then PowerSummary.
        addPathItem("XCPHID_LOWBATTERYMINUTES", new String[] {
            "Battery.RemainingTimeLimit",
            "PowerSummary.RemainingTimeLimit"
        });
        // The PowerSummary alarm control. The battery alarm control is registered separately under
        // XCPHID_BATTERY_AUDIBLEALARMCONTROL.
        addPathItem("XCPHID_HORN_MODE", new String[] {
            "PowerSummary.AudibleAlarmControl"
        });
        // The minimum and maximum input voltage keys read the low and high transfer points under
        // Output, trying the converter output first.
        addPathItem("XCPHID_MINIMUMINPUTVOLTAGE", new String[] {
            "PowerConverter.Output.LowVoltageTransfer",
            "Output.LowVoltageTransfer"
        });
        addPathItem("XCPHID_MAXIMUMINPUTVOLTAGE", new String[] {
            "PowerConverter.Output.HighVoltageTransfer",
            "Output.HighVoltageTransfer"
        });
        // The boost and buck voltages read the _MGE transfer points, each with one candidate.
        addPathItem("XCPHID_BOOSTVOLTAGE", new String[] {
            "PowerConverter.Output.LowVoltageBoostTransfer_MGE"
        });
        addPathItem("XCPHID_BUCKVOLTAGE", new String[] {
            "PowerConverter.Output.HighVoltageBuckTransfer_MGE"
        });
        // The configuration keys from here to the remaining-capacity limit each have one path.
        addPathItem("XCPHID_RESTARTLEVEL_MGE", new String[] {
            "PowerSummary.RestartLevel_MGE"
        });
        addPathItem("XCPHID_BATTERYCOUNT_MGE", new String[] {
            "BatterySystem.Battery.Count_MGE"
        });
        addPathItem("XCPHID_CONSUMPTIONPERIOD_MGE", new String[] {
            "StatisticSystem.Output.Statistic[1].Interval_MGE"
        });
        addPathItem("XCPHID_OVERLOADTHRESHOLD_MGE", new String[] {
            "PowerConverter.Output.Overload[1].Threshold_MGE"
        });
        addPathItem("XCPHID_BATTERYTESTPERIOD_MGE", new String[] {
            "BatterySystem.Battery.TestPeriod"
        });
        addPathItem("XCPHID_REMAININGCAPACITYLIMIT_MGE", new String[] {
            "PowerSummary.RemainingCapacityLimit"
        });
        // The input configuration flags that follow use Input[1], Input[2], Input[3] or the
        // converter itself, each with exactly one path.
        addPathItem("XCPHID_WIRINGFAULTDETECTION", new String[] {
            "PowerConverter.Input[1].WiringFaultDetection_MGE"
        });
        addPathItem("XCPHID_FREQCONVERTERMODE", new String[] {
            "PowerConverter.FrequencyConverterMode_MGE"
        });
        // Same path as XCPMGE_STARTONBATTERY, so both keys resolve to one node.
        addPathItem("XCPHID_STARTONBATTERYENABLE", new String[] {
            "PowerConverter.Input[3].StartOnBattery_MGE"
        });
        addPathItem("XCPHID_FORCEDXFERENABLE", new String[] {
            "PowerConverter.Input[2].ForcedTransferEnable_MGE"
        });
        addPathItem("XCPHID_OUTOFTOLERANCEXFERENABLE", new String[] {
            "PowerConverter.Input[2].OutOfToleranceTransferEnable_MGE"
        });
        addPathItem("XCPHID_OVERLOADXFERENABLE", new String[] {
            "PowerConverter.Input[2].OverloadTransferEnable_MGE"
        });
        // Same path as XCPHID_INPUT2_SWITCHABLE.
        addPathItem("XCPHID_XFERONBYPASSENABLE", new String[] {
            "PowerConverter.Input[2].Switchable_MGE"
        });
        addPathItem("XCPHID_ENERGYSAVING", new String[] {
            "PowerConverter.Input[3].EnergySaving_MGE"
        });
        // Single PowerSummary time path.
        addPathItem("XCPHID_TIME", new String[] {
            "PowerSummary.Time_MGE"
        });
        // The energy value paired with the Statistic[4] time registered under
        // XCPHID_TIME_OUTPUT_KWHOUR.
        addPathItem("XCPHID_OUTPUT_KWHOUR", new String[] {
            "StatisticSystem.Output.Statistic[4].Energy_MGE"
        });
        addPathItem("XCPHID_OUTPUT_PEAK_WATTS", new String[] {
            "StatisticSystem.Output.Statistic[3].ActivePower_MGE"
        });
        addPathItem("XCPHID_MINIMUM_HEADROOM_WATTS", new String[] {
            "StatisticSystem.Output.Statistic[2].RemainingActivePower_MGE"
        });
        // Same path as XCPHID_INPUT5_SWITCHABLE.
        addPathItem("XCPHID_ECONOMY_MODE", new String[] {
            "PowerConverter.Input[5].Switchable_MGE"
        });
        // The three delay keys share one order: PowerSummary, then the unindexed outlet, then
        // top-level Output.
        addPathItem("XCPHID_DELAYBEFORESHUTDOWN", new String[] {
            "PowerSummary.DelayBeforeShutdown",
            "OutletSystem.Outlet.DelayBeforeShutdown",
            "Output.DelayBeforeShutdown"
        });
        // Same three-tier order as the shutdown delay.
        addPathItem("XCPHID_DELAYBEFORESTARTUP", new String[] {
            "PowerSummary.DelayBeforeStartup",
            "OutletSystem.Outlet.DelayBeforeStartup",
            "Output.DelayBeforeStartup"
        });
        // Same three-tier order again, for reboot.
        addPathItem("XCPHID_DELAYBEFOREREBOOT", new String[] {
            "PowerSummary.DelayBeforeReboot",
            "OutletSystem.Outlet.DelayBeforeReboot",
            "Output.DelayBeforeReboot"
        });
        //informational or configuration variable that indicates if the
        //device supports a control command
        addPathItem("XCPMGE_SWITCHABLE", new String[] {
            "PowerSummary.PresentStatus.Switchable",
            "OutletSystem.Outlet.PresentStatus.Switchable",
            "PresentStatus.Switchable"
        });
        // The restart, start-on-battery and forced-reboot keys each have one converter path.
        addPathItem("XCPMGE_AUTOMATICRESTART", new String[] {
            "PowerConverter.Input[1].AutomaticRestart_MGE"
        });
        addPathItem("XCPMGE_STARTONBATTERY", new String[] {
            "PowerConverter.Input[3].StartOnBattery_MGE"
        });
        addPathItem("XCPMGE_FORCEDREBOOT", new String[] {
            "PowerConverter.Output.ForcedReboot_MGE"
        });
        // The converter output schedule is preferred over the PowerSummary schedule.
        addPathItem("XCPMGE_SCHEDULE", new String[] {
            "PowerConverter.Output.Schedule_MGE",
            "PowerSummary.Schedule_MGE"
        });
        //getting the remaining shutdown time of the UPS shutdowns
        addPathItem("XCPMGE_SHUTDOWNTIMER", new String[] {
            "PowerSummary.ShutdownTimer_MGE",
            "OutletSystem.Outlet.ShutdownTimer"
        });
        // PowerSummary _MGE timer first, then the unindexed outlet timer, following the shutdown
        // timer entry just above.
        addPathItem("XCPMGE_STARTUPTIMER", new String[] {
            "PowerSummary.StartupTimer_MGE",
            "OutletSystem.Outlet.StartupTimer"
        });
        // Outlet keys are offset by one: OUTLETn maps to Outlet[n+1]. For example,
        // XCPMGE_OUTLET3_SWITCHABLE reads Outlet[4], and Outlet[1] is used only for the outlet
        // count further down.
        addPathItem("XCPMGE_OUTLET1_SWITCHABLE", new String[] {
            "OutletSystem.Outlet[2].PresentStatus.Switchable_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_SWITCHONOFF", new String[] {
            "OutletSystem.Outlet[2].PresentStatus.SwitchOnOff_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_DLYBFSHUTDOWN", new String[] {
            "OutletSystem.Outlet[2].DelayBeforeShutdown_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_DLYBFSTARTUP", new String[] {
            "OutletSystem.Outlet[2].DelayBeforeStartup_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_SHUTDOWNTIMER", new String[] {
            "OutletSystem.Outlet[2].ShutdownTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_STARTUPTIMER", new String[] {
            "OutletSystem.Outlet[2].StartupTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET1_REMAININGCAPLIM", new String[] {
            "OutletSystem.Outlet[2].RemainingCapacityLimit_MGE"
        });
        // The second outlet group, all under Outlet[3], with the same seven fields as the first.
        addPathItem("XCPMGE_OUTLET2_SWITCHABLE", new String[] {
            "OutletSystem.Outlet[3].PresentStatus.Switchable_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_SWITCHONOFF", new String[] {
            "OutletSystem.Outlet[3].PresentStatus.SwitchOnOff_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_DLYBFSHUTDOWN", new String[] {
            "OutletSystem.Outlet[3].DelayBeforeShutdown_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_DLYBFSTARTUP", new String[] {
            "OutletSystem.Outlet[3].DelayBeforeStartup_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_SHUTDOWNTIMER", new String[] {
            "OutletSystem.Outlet[3].ShutdownTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_STARTUPTIMER", new String[] {
            "OutletSystem.Outlet[3].StartupTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET2_REMAININGCAPLIM", new String[] {
            "OutletSystem.Outlet[3].RemainingCapacityLimit_MGE"
        });
        // The third outlet group, all under Outlet[4].
        addPathItem("XCPMGE_OUTLET3_SWITCHABLE", new String[] {
            "OutletSystem.Outlet[4].PresentStatus.Switchable_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_SWITCHONOFF", new String[] {
            "OutletSystem.Outlet[4].PresentStatus.SwitchOnOff_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_DLYBFSHUTDOWN", new String[] {
            "OutletSystem.Outlet[4].DelayBeforeShutdown_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_DLYBFSTARTUP", new String[] {
            "OutletSystem.Outlet[4].DelayBeforeStartup_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_SHUTDOWNTIMER", new String[] {
            "OutletSystem.Outlet[4].ShutdownTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_STARTUPTIMER", new String[] {
            "OutletSystem.Outlet[4].StartupTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET3_REMAININGCAPLIM", new String[] {
            "OutletSystem.Outlet[4].RemainingCapacityLimit_MGE"
        });
        // The fourth outlet group, all under Outlet[5].
        addPathItem("XCPMGE_OUTLET4_SWITCHABLE", new String[] {
            "OutletSystem.Outlet[5].PresentStatus.Switchable_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_SWITCHONOFF", new String[] {
            "OutletSystem.Outlet[5].PresentStatus.SwitchOnOff_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_DLYBFSHUTDOWN", new String[] {
            "OutletSystem.Outlet[5].DelayBeforeShutdown_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_DLYBFSTARTUP", new String[] {
            "OutletSystem.Outlet[5].DelayBeforeStartup_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_SHUTDOWNTIMER", new String[] {
            "OutletSystem.Outlet[5].ShutdownTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_STARTUPTIMER", new String[] {
            "OutletSystem.Outlet[5].StartupTimer_MGE"
        });
        addPathItem("XCPMGE_OUTLET4_REMAININGCAPLIM", new String[] {
            "OutletSystem.Outlet[5].RemainingCapacityLimit_MGE"
        });
        // These five keys resolve to paths under one top-level segment, with a single candidate
        // each and no fallback.
        addPathItem("XCPAPC_BATTCAPBEFORESTARTUP", new String[] {
            "APC.BattCapBeforeStartup"
        });
        addPathItem("XCPAPC_SHUTDOWNAFTERDELAY", new String[] {
            "APC.ShutdownAfterDelay"
        });
        addPathItem("XCPAPC_FORCEDSHUTDOWN", new String[] {
            "APC.ForcedShutdown"
        });
        addPathItem("XCPAPC_DELAYBEFORESHUTDOWN", new String[] {
            "APC.DelayBeforeShutdown"
        });
        addPathItem("XCPAPC_DELAYBEFORESTARTUP", new String[] {
            "APC.DelayBeforeStartup"
        });
        // These Flow[4] paths are also the last candidates of the nominal input voltage and
        // nominal frequency keys. When the earlier paths are missing, those keys return the same
        // node as these.
        addPathItem("XCPHID_NOM_OUTPUT_VOLTAGE2", new String[] {
            "Flow[4].ConfigVoltage_MGE"
        });
        addPathItem("XCPHID_NOM_OUTPUT_FREQUENCY", new String[] {
            "Flow[4].ConfigFrequency_MGE"
        });
        // Single Flow[4] path.
        addPathItem("XCPMGE_CONFIGPERCENTLOAD", new String[] {
            "Flow[4].ConfigPercentLoad_MGE"
        });
        // Outlet[1] holds the count, which is why the per-outlet keys above start at Outlet[2].
        addPathItem("XCPMGE_OUTLETCOUNT", new String[] {
            "OutletSystem.Outlet[1].Count_MGE"
        });

        // The mode, test-switchable, working-mode and protocol keys each have one path.
        addPathItem("XCPMGE_INPUTMODE", new String[] {
            "PowerConverter.Input[1].Mode_MGE"
        });

        addPathItem("XCPMGE_TESTSWITCHABLE", new String[] {
            "BatterySystem.Battery.TestSwitchable"
        });

        addPathItem("XCPMGE_WORKINGMODE", new String[] {
            "PowerSummary.Mode_MGE"
        });

        addPathItem("XCPMGE_PROTOCOL", new String[] {
            "PowerSummary.ProtocolVersion_MGE"
        });
        // Phase A apparent power falls back to the aggregate output apparent power, following the
        // phase A pattern used for watts.
        addPathItem("XCPHID_PHASEA_VA", new String[] {
            "PowerConverter.Output.Phase[1].ApparentPower_MGE",
            "PowerConverter.Output.ApparentPower"
        });
        // Phases B and C have per-phase paths only.
        addPathItem("XCPHID_PHASEB_VA", new String[] {
            "PowerConverter.Output.Phase[2].ApparentPower_MGE"
        });
        addPathItem("XCPHID_PHASEC_VA", new String[] {
            "PowerConverter.Output.Phase[3].ApparentPower_MGE"
        });
        // The battery subtree's audible alarm control, separate from XCPHID_HORN_MODE.
        addPathItem("XCPHID_BATTERY_AUDIBLEALARMCONTROL", new String[] {
            "BatterySystem.Battery.AudibleAlarmControl"
        });
        // The bypass transfer thresholds mix _MGE and _CTL suffixes. Each key stores its literal
        // as written, and the lookup matches that exact text.
        addPathItem("XCPHID_OUTPUT_LOWVOLTAGEBYPASSTRANSFER", new String[] {
            "PowerConverter.Output.LowVoltageBypassTransfer_MGE"
        });
        addPathItem("XCPHID_OUTPUT_HIGHVOLTAGEBYPASSTRANSFER", new String[] {
            "PowerConverter.Output.HighVoltageBypassTransfer_MGE"
        });
        addPathItem("XCPHID_OUTPUT_LOWFREQUENCYBYPASSTRANSFER", new String[] {
            "PowerConverter.Output.LowFrequencyBypassTransfer_CTL"
        });
        addPathItem("XCPHID_OUTPUT_HIGHFREQUENCYBYPASSTRANSFER",
            new String[] {
            "PowerConverter.Output.HighFrequencyBypassTransfer_CTL"
        });
        // The eco transfer thresholds follow the same layout as the bypass ones, with Eco in place
        // of Bypass.
        addPathItem("XCPHID_OUTPUT_LOWVOLTAGEECOTRANSFER",
            new String[] {
            "PowerConverter.Output.LowVoltageEcoTransfer_MGE"
        });
        addPathItem("XCPHID_OUTPUT_HIGHVOLTAGEECOTRANSFER",
            new String[] {
            "PowerConverter.Output.HighVoltageEcoTransfer_MGE"
        });
        addPathItem("XCPHID_OUTPUT_LOWFREQUENCYECOTRANSFER", new String[] {
            "PowerConverter.Output.LowFrequencyEcoTransfer_CTL"
        });
        addPathItem("XCPHID_OUTPUT_HIGHFREQUENCYECOTRANSFER", new String[] {
            "PowerConverter.Output.HighFrequencyEcoTransfer_CTL"
        });
        // Shares its path with XCPHID_ECONOMY_MODE.
        addPathItem("XCPHID_INPUT5_SWITCHABLE", new String[] {
            "PowerConverter.Input[5].Switchable_MGE"
        });
        // Shares its path with XCPHID_XFERONBYPASSENABLE.
        addPathItem("XCPHID_INPUT2_SWITCHABLE", new String[] {
            "PowerConverter.Input[2].Switchable_MGE"
        });
        // The standby control, converter mode setting and flow ID keys each have one path.
        addPathItem("XCPHID_INPUT2_CONTROLSTANDBY", new String[] {
            "PowerConverter.Input[2].ControlStandby_CTL"
        });
        addPathItem("XCPHID_FREQUENCYCONVERTERMODESETTING", new String[] {
            "PowerConverter.FrequencyConverterModeSetting_MGE"
        });
        addPathItem("XCPHID_INPUT2_FLOWID", new String[] {
            "PowerConverter.Input[2].FlowID_MGE"
        });
        // This key is already registered earlier with the same single path. The second put
        // replaces the first entry, so lookups still yield that one path.
        addPathItem("XCPHID_TYPE_MGE", new String[] {
            "PowerConverter.Type_MGE"
        });

        // These battery paths start with "UPS.", unlike most paths in the table. They match only
        // if HIDPathData knows the path under that exact prefixed form.
        addPathItem("XCPHID_BATTERY_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery.PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY_INTERNALFAILURE", new String[] {
            "UPS.BatterySystem.Battery.PresentStatus.InternalFailure"
        });
        addPathItem("XCPHID_BATTERY_TECHNOLOGY", new String[] {
            "UPS.BatterySystem.Battery.Technology"
        });
        // Battery[1] through Battery[5] each get the same six fields in the same order: state of
        // health, presence, communication lost, replacement, status and remaining capacity.
        addPathItem("XCPHID_BATTERY1_SOH", new String[] {
            "UPS.BatterySystem.Battery[1].StateOfHealth"
        });
        addPathItem("XCPHID_BATTERY1_PRESENT", new String[] {
            "UPS.BatterySystem.Battery[1].PresentStatus.Present"
        });
        addPathItem("XCPHID_BATTERY1_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery[1].PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY1_NEEDREPLACEMENT", new String[] {
            "UPS.BatterySystem.Battery[1].PresentStatus.NeedReplacement"
        });
        addPathItem("XCPHID_BATTERY1_STATUS", new String[] {
            "UPS.BatterySystem.Battery[1].PresentStatus.Status"
        });
        addPathItem("XCPHID_BATTERY1_REMAININGCAPACITY", new String[] {
            "UPS.BatterySystem.Battery[1].RemainingCapacity"
        });
        // The Battery[2] block, identical in layout to Battery[1].
        addPathItem("XCPHID_BATTERY2_SOH", new String[] {
            "UPS.BatterySystem.Battery[2].StateOfHealth"
        });
        addPathItem("XCPHID_BATTERY2_PRESENT", new String[] {
            "UPS.BatterySystem.Battery[2].PresentStatus.Present"
        });
        addPathItem("XCPHID_BATTERY2_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery[2].PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY2_NEEDREPLACEMENT", new String[] {
            "UPS.BatterySystem.Battery[2].PresentStatus.NeedReplacement"
        });
        addPathItem("XCPHID_BATTERY2_STATUS", new String[] {
            "UPS.BatterySystem.Battery[2].PresentStatus.Status"
        });
        addPathItem("XCPHID_BATTERY2_REMAININGCAPACITY", new String[] {
            "UPS.BatterySystem.Battery[2].RemainingCapacity"
        });
        // The Battery[3] block.
        addPathItem("XCPHID_BATTERY3_SOH", new String[] {
            "UPS.BatterySystem.Battery[3].StateOfHealth"
        });
        addPathItem("XCPHID_BATTERY3_PRESENT", new String[] {
            "UPS.BatterySystem.Battery[3].PresentStatus.Present"
        });
        addPathItem("XCPHID_BATTERY3_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery[3].PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY3_NEEDREPLACEMENT", new String[] {
            "UPS.BatterySystem.Battery[3].PresentStatus.NeedReplacement"
        });
        addPathItem("XCPHID_BATTERY3_STATUS", new String[] {
            "UPS.BatterySystem.Battery[3].PresentStatus.Status"
        });
        addPathItem("XCPHID_BATTERY3_REMAININGCAPACITY", new String[] {
            "UPS.BatterySystem.Battery[3].RemainingCapacity"
        });
        // The Battery[4] block.
        addPathItem("XCPHID_BATTERY4_SOH", new String[] {
            "UPS.BatterySystem.Battery[4].StateOfHealth"
        });
        addPathItem("XCPHID_BATTERY4_PRESENT", new String[] {
            "UPS.BatterySystem.Battery[4].PresentStatus.Present"
        });
        addPathItem("XCPHID_BATTERY4_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery[4].PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY4_NEEDREPLACEMENT", new String[] {
            "UPS.BatterySystem.Battery[4].PresentStatus.NeedReplacement"
        });
        addPathItem("XCPHID_BATTERY4_STATUS", new String[] {
            "UPS.BatterySystem.Battery[4].PresentStatus.Status"
        });
        addPathItem("XCPHID_BATTERY4_REMAININGCAPACITY", new String[] {
            "UPS.BatterySystem.Battery[4].RemainingCapacity"
        });
        // The Battery[5] block.
        addPathItem("XCPHID_BATTERY5_SOH", new String[] {
            "UPS.BatterySystem.Battery[5].StateOfHealth"
        });
        addPathItem("XCPHID_BATTERY5_PRESENT", new String[] {
            "UPS.BatterySystem.Battery[5].PresentStatus.Present"
        });
        addPathItem("XCPHID_BATTERY5_COMMUNICATIONLOST", new String[] {
            "UPS.BatterySystem.Battery[5].PresentStatus.CommunicationLost"
        });
        addPathItem("XCPHID_BATTERY5_NEEDREPLACEMENT", new String[] {
            "UPS.BatterySystem.Battery[5].PresentStatus.NeedReplacement"
        });
        addPathItem("XCPHID_BATTERY5_STATUS", new String[] {
            "UPS.BatterySystem.Battery[5].PresentStatus.Status"
        });
        addPathItem("XCPHID_BATTERY5_REMAININGCAPACITY", new String[] {
            "UPS.BatterySystem.Battery[5].RemainingCapacity"
        });
        // Rectifier short circuit has one path without the "UPS." prefix.
        addPathItem("XCPHID_RECTIFIER_SHORTCIRCUIT", new String[] {
            "PowerConverter.Rectifier.PresentStatus.ShortCircuit_MGE"
        });
        // The rotation and unbalance keys use the "UPS." prefix and an unindexed Phase segment
        // under an indexed input.
        addPathItem("XCPHID_INPUT_ROTATIONFAULT", new String[] {
            "UPS.PowerConverter.Input[1].Phase.PresentStatus.RotationFault"
        });
        addPathItem("XCPHID_INPUT_UNBALANCED", new String[] {
            "UPS.PowerConverter.Input[1].Phase.PresentStatus.Unbalanced"
        });
        // These two output keys read Input[2] phase statuses. The key text and the path are stored
        // as written.
        addPathItem("XCPHID_OUTPUT_ROTATIONFAULT", new String[] {
            "UPS.PowerConverter.Input[2].Phase.PresentStatus.RotationFault"
        });
        addPathItem("XCPHID_OUTPUT_UNBALANCED", new String[] {
            "UPS.PowerConverter.Input[2].Phase.PresentStatus.Unbalanced"
        });

    }

    //**************************************************************************
    //***** PATH STRING
    //**************************************************************************

    /**
     * To get a Xcp path be mapped to a hid path, if map success return the hid
     * token data, if in the map don't have the path key or the path don't
     * declared in the hid token, return null.
     *
     * @param hidPathData the hid transfer data
     * @param xcpPathKey the xcp path
     * @return the hid token data
     * @see HIDData
     */
    public static HIDData getParsedHidData(
        HIDPathData hidPathData, String xcpPathKey)
    {
        // The cast is needed because the map is raw. A key that was never registered, including
        // null, gets null from the map.
        String[] paths = (String[]) pathData.get(xcpPathKey);
        // An unknown key returns before hidPathData is touched, so a null hidPathData is tolerated
        // only in this case.
        if (paths == null)
        {
            // This null is the same one returned when no candidate is parsed. getHidPaths tells
            // the two cases apart.
            return null;
        }
        // Walking in array order is what gives earlier candidates priority. For example, for
        // XCPHID_OUTPUTWATTS, if only "Output.ActivePower" is parsed, the first iteration misses
        // and the second returns.
        for (int i = 0; i < paths.length; i++)
        {
            // hidPathData must not be null once the key is known, because it is dereferenced here
            // for each candidate.
            HIDData hdata = hidPathData.getHIDData(paths[i]);
            // A path can be known to hidPathData and still be skipped when getParsed() is false.
            // In that case the loop moves on to the next candidate instead of returning it.
            if ((hdata != null) && (hdata.getParsed()))
            {
                // Returns the HIDData from hidPathData itself, and the remaining candidates are
                // not examined.
                return hdata;
            }
        }
        // Reached when every candidate is null or unparsed. An empty array would also end here,
        // but none is registered.
        return null;
    }

    /**
     * To get the list of hid parsed tokens supported by the xcp path.
     *
     * @param xcpPathKey the xcp path key
     * @return the hid tokens path (an array)
     */
    public static String[] getHidPaths(String xcpPathKey)
    {
        // Returns the array held in the map, not a copy, so changes to its elements alter the
        // candidates that getParsedHidData tries afterwards. Returns null for an unregistered key.
        return (String[]) pathData.get(xcpPathKey);
    }

    /**
     * To add a xcp path item into the map.
     *
     * @param key the xcp path key
     * @param paths the mapped hid path array
     */
    private static void addPathItem(String key, String[] paths)
    {
        // HashMap.put replaces any earlier array for the same key, so the last registration of a
        // duplicate key wins. The array is stored by reference.
        pathData.put(key, paths);
    }

}
