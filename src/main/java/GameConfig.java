/**
 * Purchase settings read from "tt": the first entries of @s, @c, @pp and @onePrice.
 */
public final class GameConfig
{
    /**
     * lastKey and lastValue are what Billing.pay receives for every charge.
     */
    static String lastKey;
    static String lastValue;
    static String message;
    static int savedLevel;
}
