package brasanex.shut;

public interface ConstShut {
    /**
     * Velikost datove zony
     */
    int REPORT_ZONE_SIZE = 255;
    /**
     * Maximalni delka ramce v bytech
     */
    int MAX_FRAME_REC = 11;
    /**
     * Delka vlastniho prikazu
     */
    int SHUT_CMD_LEN = 8;
    /**
     * Delka ramce prenasi jen iniciator a delku
     */
    int SHUT_FRAME_REC_LEN = 2;
    /**
     * Pozice tokenu
     */
    int SHUT_FRAME_TOKEN = 0;
    /**
     * LS/MS word
     */
    int SHUT_FRAME_LSBMSB = 1;
    /**
     * Pozice data
     */
    int SHUT_FRAME_DATA = 2;
    /**
     * Pocet bytu navic pro ramec
     */
    int SHUT_FRAMING_BYTES = 3;
    /**
     * Vychozi Baudrate
     */
    int SHUT_DEFAULT_BAUDRATE = 2400;
    /**
     * Maximalni cas v ms pro pokusy o ziskani dalsiho bytu
     */
    int SHUT_TIMEOUT = 1000;
    /**
     * Cas v ms po pozadavku o zmene rychlosti do prepnuti rychlosti
     * Tento cas je casem mimo Shut a projevi se jako pauza v komunikaci
     */
    int SHUT_SPEEDSET_WAIT = 30;
    /**
     * Cas v ms po posilani prechodoveho tokenu
     */
    int SHUT_SYNC_WAIT = 500;
    /**
     * Hodnota prikazu ^B
     */
    int SHUT_CTRL_B_CMD = 2;
    /**
     * Hodnota prikazu ^G
     */
    int SHUT_CTRL_G_CMD = 7;
    /**
     * Byte oznamujici UPS ze S1 ma zmenit baudrate na S2
     */
    int SHUT_SET_SPEED_OK = 42;
    /**
     * * Byte oznamujici ze se speed measured spatne
     */
    int SHUT_SET_SPEED_NOK = 33;
    /**
     * *Posun char N do int pro komandy NxxT v shutu
     */
    int SHUT_SPEED_CHAR_OFFSET = '0';
    /**
     * * Quittung
     */
    int SHUT_TOKEN_ACK = 0x06;
    /**
     * Negativni potvrzeni
     */
    int SHUT_TOKEN_NAK = 0x15;
    /**
     * * Token prechod do shutu
     */
    int SHUT_TOKEN_SYNC = 0x16;
    /**
     * * prechodovy token do synchr.stavu s rozsvicenym SY
     */
    int SHUT_TOKEN_SYNC_LIGHT = 0x17;
    /**
     * * UPS ma zhasnout zdroj SY
     */
    int SHUT_TOKEN_SYNC_OFF = 0x18;
    /**
     * * ESC
     */
    int SHUT_ESC = 0x1b;
    /**
     * * Inicializace shutu
     */
    int SHUT_INIT = 0;

    // Tokeny pro posilani binarnich dat

    /**
     * Zadost
     */
    int SHUT_TOKEN_REQUEST = 0x01;
    /**
     * Odpoved
     */
    int SHUT_TOKEN_REPLY = 0x04;
    /**
     * *Zadost UPS aby mi predala data
     */
    int SHUT_TOKEN_NOTIFY = 0x05;
    /**
     * * Posledni ramec reportu
     */
    int SHUT_BM_TOKEN_LAST = 0x80;
    /**
     * *Interval pro Report update status
     */
    int SHUT_REFRESH_TIMEOUT = 5;
    /**
     * *Interval pro kontrolu inicializace
     */
    int SHUT_INIT_TIMEOUT = 10;
    /**
     * povoleny pocet kolizi behem pripojeni na vyssi rychlost
     */
    int SHUT_COM_LOSS_LIMIT = 1;
    // Opakovani pokusu
    /**
     * * Maximalni pocet pokusu pro report
     */
    int SHUT_REPORT_RETRY = 3;
    /**
     * * Maximalni pocet opakovani
     */
    int SHUT_SYNC_RETRY = 5;
}
