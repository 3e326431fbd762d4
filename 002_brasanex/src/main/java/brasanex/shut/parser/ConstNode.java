/*
 * Shared constants naming HID usage pages and the usage nodes that device paths are built from.
 * Each HIDNode pairs a page with a usage and a label, and because HIDNode equality ignores the
 * label, these constants match the nodes HIDParser pushes whenever page and usage agree. Classes
 * implementing this interface, such as HIDParserListener, see the names unqualified.
 */
package brasanex.shut.parser;

public interface ConstNode {

    /**
     * Usage page values: H_PDC is the page of every D_ node below except the numbered ones, and
     * H_MGE is the page of the M_ nodes.
     */
    int H_PDC = 0x84;
    int H_BATT = 0x85;
    int H_MGE = 0xFFFF;
    int APC_UP = 0xFF86;

    /**
     * H_UPS is a usage on page H_PDC, used by D_UPS; VEN_FF is the page HIDParser gives the extra
     * node it pushes for a collection whose type byte is 0x80 or more.
     */
    int H_UPS = 4;
    int VEN_FF = 0xFF;

    HIDNode D_UPS = new HIDNode(H_PDC, H_UPS, "");

    HIDNode D_PRESENT_STATUS = new HIDNode(H_PDC, 2, "PresentStatus");

    HIDNode D_BATTERY_SYSTEM = new HIDNode(H_PDC, 0x10, "BatterySystem");
    HIDNode D_BATTERY = new HIDNode(H_PDC, 0x12, "Battery");
    HIDNode D_CHARGER = new HIDNode(H_PDC, 0x14, "Charger");
    HIDNode D_FLOW = new HIDNode(H_PDC, 0x1E, "Flow");

    HIDNode D_OUTLET_SYSTEM = new HIDNode(H_PDC, 0x18, "OutletSystem");
    HIDNode D_OUTLET = new HIDNode(H_PDC, 0x20, "Outlet");

    HIDNode D_POWER_CONVERTER = new HIDNode(H_PDC, 0x16, "PowerConverter");
    HIDNode D_POWER_SUMMARY = new HIDNode(H_PDC, 0x24, "PowerSummary");
    HIDNode D_INPUT = new HIDNode(H_PDC, 0x1A, "Input");
    HIDNode D_OUTPUT = new HIDNode(H_PDC, 0x1C, "Output");
    HIDNode D_OVERLOAD = new HIDNode(H_PDC, 0x65, "Overload");
    ////////////////////////////////
    //MGE
    ///////////////////////////////
    HIDNode M_CHOPPER = new HIDNode(H_MGE, 0x12, "PowerConverter");
    /**
     * The M_ nodes sit on page 0xFFFF, which HIDParser produces from a usage page item with that
     * value or from a 4-byte usage item carrying the page in its upper 16 bits. M_CHOPPER shares
     * the label of D_POWER_CONVERTER but not its page, so the two print alike yet are not equal.
     */
    HIDNode M_PHASE = new HIDNode(H_MGE, 0x10, "Phase");
    HIDNode M_INVERTER = new HIDNode(H_MGE, 0x14, "Inverter");
    HIDNode M_OVER_CURRENT = new HIDNode(H_MGE, 0x7A, "OverCurrent");
    HIDNode M_RECTIFIER = new HIDNode(H_MGE, 0x16, "Rectifier");
    HIDNode M_POWER_MODULE = new HIDNode(H_MGE, 0x25, "PowerModule");
    HIDNode M_STATISTIC_SYSTEM = new HIDNode(H_MGE, 0x04, "StatisticSystem");
    HIDNode M_STATISTIC = new HIDNode(H_MGE, 0x03, "Statistic");
    HIDNode M_NEUTRAL = new HIDNode(H_MGE, 0xC0, "Neutral");

    /**
     * D_1 to D_31 match the nodes HIDParser pushes for collection type bytes 0x81 to 0x9F: a type
     * byte of 0x83 becomes (0xFF, 0x83 & 0x7F = 3), which equals D_3.
     */
    HIDNode D_1 = new HIDNode(VEN_FF, 1, "1");
    HIDNode D_2 = new HIDNode(VEN_FF, 2, "2");
    HIDNode D_3 = new HIDNode(VEN_FF, 3, "3");
    HIDNode D_4 = new HIDNode(VEN_FF, 4, "4");
    HIDNode D_5 = new HIDNode(VEN_FF, 5, "5");
    HIDNode D_6 = new HIDNode(VEN_FF, 6, "6");
    HIDNode D_7 = new HIDNode(VEN_FF, 7, "7");
    HIDNode D_8 = new HIDNode(VEN_FF, 8, "8");
    HIDNode D_9 = new HIDNode(VEN_FF, 9, "9");
    HIDNode D_10 = new HIDNode(VEN_FF, 10, "10");
    HIDNode D_11 = new HIDNode(VEN_FF, 11, "11");
    HIDNode D_12 = new HIDNode(VEN_FF, 12, "12");
    HIDNode D_13 = new HIDNode(VEN_FF, 13, "13");
    HIDNode D_14 = new HIDNode(VEN_FF, 14, "14");
    HIDNode D_15 = new HIDNode(VEN_FF, 15, "15");
    HIDNode D_16 = new HIDNode(VEN_FF, 16, "16");
    HIDNode D_17 = new HIDNode(VEN_FF, 17, "17");
    HIDNode D_18 = new HIDNode(VEN_FF, 18, "18");
    HIDNode D_19 = new HIDNode(VEN_FF, 19, "19");
    HIDNode D_20 = new HIDNode(VEN_FF, 20, "20");
    HIDNode D_21 = new HIDNode(VEN_FF, 21, "21");
    HIDNode D_22 = new HIDNode(VEN_FF, 22, "22");
    HIDNode D_23 = new HIDNode(VEN_FF, 23, "23");
    HIDNode D_24 = new HIDNode(VEN_FF, 24, "24");
    HIDNode D_25 = new HIDNode(VEN_FF, 25, "25");
    HIDNode D_26 = new HIDNode(VEN_FF, 26, "26");
    HIDNode D_27 = new HIDNode(VEN_FF, 27, "27");
    HIDNode D_28 = new HIDNode(VEN_FF, 28, "28");
    HIDNode D_29 = new HIDNode(VEN_FF, 29, "29");
    HIDNode D_30 = new HIDNode(VEN_FF, 30, "30");
    HIDNode D_31 = new HIDNode(VEN_FF, 31, "31");


}
