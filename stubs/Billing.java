/**
 * Stand-in for the SMS billing service that the game's purchases go through (the number and
 * content of tt's @s and @c). It sends nothing and answers unpaid; only a test sets paid to see a
 * purchase granted.
 */
final class Billing
{
    static boolean paid = false;

    static boolean pay(final String number, final String content)
    {
        return paid;
    }
}
