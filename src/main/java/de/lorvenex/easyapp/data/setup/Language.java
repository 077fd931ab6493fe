/*
 * Lists the supported UI languages. Each has an int used as both stored value and spinner
 * position, plus a Locale built in the constructor. Languages can be looked up by int or by a
 * language tag prefix, and each one displays its own name in its own language.
 */
package de.lorvenex.easyapp.data.setup;

import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

import java.util.Locale;

public enum Language implements Enumeration {
    en_US(0),
    en_GB(1),
    de(2),
    nl(3),
    fr(4),
    pl(5),
    it(6),
    es(7);

    @Override
    public Enumeration convertFromSpinnerPosition(int spinnerPosition) {
        return fromValue(spinnerPosition);
    }

    public int value() {
        return value;
    }

    public int spinnerPositionForValue() {
        return value;
    }

    private final int value;
    private Locale locale;

    /**
     * value must be set before createLocale runs, because createLocale switches on it; otherwise
     * every constant would get the en-US locale.
     */
    Language(int value) {
        this.value = value;
        locale = createLocale();
    }

    public static Language fromValue(int value) {
        switch (value) {
            case 1: return en_GB;
            case 2: return de;
            case 3: return nl;
            case 4: return fr;
            case 5: return pl;
            case 6: return it;
            case 7: return es;
        }

        return en_US;
    }

    /**
     * Matches by two-letter prefix, so "de-AT" gives de. Only "en-GB", in any letter case, gives
     * en_GB; other English variants and unknown tags give en_US.
     */
    public static Language fromString(String value) {
        if (value.startsWith("it")) return it;
        if (value.startsWith("es")) return es;
        if (value.startsWith("pl")) return pl;
        if (value.startsWith("fr")) return fr;
        if (value.startsWith("nl")) return nl;
        if (value.startsWith("de")) return de;
        if (value.equalsIgnoreCase("en-GB")) return en_GB;
            return en_US;
    }

    public int count() { return values().length; }
    /**
     * Names the language in that language itself, so de shows as "Deutsch".
     */
    public String toString() {
        return createLocale().getDisplayName(createLocale());
    }
    public String toLanguageTag() { return locale.toLanguageTag(); }

    public String hint() { return ""; }

    private Locale createLocale() {
        switch (value) {
            case 1: return new Locale("en", "gb");
            case 2: return new Locale("de");
            case 3: return new Locale("nl");
            case 4: return new Locale("fr");
            case 5: return new Locale("pl");
            case 6: return new Locale("it");
            case 7: return new Locale("es");
        }

        return new Locale("en", "us");
    }
}
