/*
 * Holds two ordinal-indexed tables over PromptKind that give SESAME_PERMISSION_PROMPT and
 * SESAME_PRO_PROMOTION case numbers, leaving any other kind at 0.
 */
package dralalio.launcher.sesame;

import app.launcher.PromptKind;

public final class SesameSwitchMaps {
    public static final int[] $SwitchMap$common$SesamePrompt = new int[PromptKind.values().length];
    public static final int[] $SwitchMap$common$SesamePrompt$;

    static {
        $SwitchMap$common$SesamePrompt[PromptKind.SESAME_PERMISSION_PROMPT.ordinal()] = 1;
        $SwitchMap$common$SesamePrompt[PromptKind.SESAME_PRO_PROMOTION.ordinal()] = 2;
        // Same two constants in reverse order: SESAME_PRO_PROMOTION is 1 here but 2 in the first
        // table.
        $SwitchMap$common$SesamePrompt$ = new int[PromptKind.values().length];
        $SwitchMap$common$SesamePrompt$[PromptKind.SESAME_PRO_PROMOTION.ordinal()] = 1;
        $SwitchMap$common$SesamePrompt$[PromptKind.SESAME_PERMISSION_PROMPT.ordinal()] = 2;
    }
}
