/**
 * Holds program-wide settings as static fields with their starting values: switches for sound,
 * display, saving, debugging and access, counters for score, lives, round, stage and speed,
 * difficulty and level counts, and a set of string fields. There are no methods, so nothing
 * validates or guards these values, and any class that can reach a field can read or change it at
 * any time.
 */
final class Settings
{
   public static boolean debugMode = false;
   public static boolean verbose = false;
   public static boolean musicOn = true;
   /**
    * Unlike most fields, difficulty and levelCount are package-private, so only classes in the
    * same package can change them.
    */
   static int difficulty = 2;
   static int levelCount = 2;
   public static boolean showHints = false;
   public static int score = 0;
   public static boolean vibrate = true;
   public static boolean fullscreen = true;
   public static boolean logging = false;
   public static int lives = 0;
   public static int round = 0;
   public static int stage = 1;
   public static int speed = 1;
   public static boolean cheats = false;
   public static boolean invincible = false;
   public static boolean paused = false;
   public static boolean infinite = false;
   public static boolean sound = true;
   public static boolean trial = false;
   public static boolean online = false;
   public static int maxPlayers = 2;
   public static boolean adEnabled = false;
   public static boolean tutorial = false;
   public static boolean locked = false;
   public static boolean debugDraw = false;
   public static boolean muted = false;
   public static boolean premium = false;
   public static boolean autoSave = true;
   public static boolean showFps = true;
   public static boolean demo = false;
   public static boolean kiosk = false;
   public static String urlTemplateGame = "URL-TEMPLATE-GAME-XXX";
   public static String urlOperator = "URL-OPERATOR-XXX";
   public static String urlPt = "URL-PT-XXX";
   public static String igpPromos = "IGP-PROMOS-XXX";
   public static String igpWn = "IGP-WN-XXX";
   public static String igpBs = "IGP-BS-XXX";
   public static String igpCategories = "IGP-CATEGORIES-XXX";
   public static String igpVersion = "IGP-VERSION-XXX";
   public static String urlOrange = "URL-ORANGE-XXX";
   public static boolean beta = false;
}
