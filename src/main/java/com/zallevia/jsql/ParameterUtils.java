package com.zallevia.jsql;

/**
 * Helpers for statement parameters.
 */
public final class ParameterUtils
{
    public static final char[] hexDigits =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private ParameterUtils()
    {
    }

    /**
     * Counts the ? markers outside quoted strings, the same way the statement text is later
     * expanded: each single quote toggles the quoted state. conn may be null.
     */
    public static int countParameters(JSQLConnection conn, String sql)
    {
        if (sql == null)
            return 0;
        int count = 0;
        boolean bInQuotedString = false;
        int len = sql.length();
        // A doubled quote toggles twice, so 'it''s ?' counts 0. Double quotes and comments get no
        // special treatment, and an unclosed quote hides every later marker.
        for (int i = 0; i < len; i++) {
            char c = sql.charAt(i);
            if (c == '\'')
                bInQuotedString = !bInQuotedString;
            else if (c == '?' && !bInQuotedString)
                count++;
        }
        return count;
    }
}
