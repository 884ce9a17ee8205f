/*
 * Tells whether a whole chat message equals one of the trigger words.
 */
package com.jalrobex.pigeon67.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

public final class PigeonWords {
    private static final Set<String> TRIGGERS = Set.of("67", "六七", "六十七", "sixseven", "sixtyseven");

    private PigeonWords() {
    }

    public static boolean isTrigger(String message) {
        if (message == null) {
            return false;
        }

        // NFKC folds full-width digits, then case, spaces and dashes are dropped, so "Six-Seven"
        // becomes "sixseven", while "67!" still fails.
        String normalized = Normalizer.normalize(message, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{Z}\\s\\p{Pd}]+", "");
        return TRIGGERS.contains(normalized);
    }
}
