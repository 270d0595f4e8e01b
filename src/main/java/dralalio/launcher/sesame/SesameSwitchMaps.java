package dralalio.launcher.sesame;

import common.SesamePrompt;

public final class SesameSwitchMaps {
    /**
     * Two tables for SesamePrompt with opposite numbering. Each number only has meaning for the
     * switch that reads that table.
     */
    public static final int[] $SwitchMap$common$SesamePrompt = new int[SesamePrompt.values().length];
    public static final int[] $SwitchMap$common$SesamePrompt$;

    static {
        $SwitchMap$common$SesamePrompt[SesamePrompt.SESAME_PERMISSION_PROMPT.ordinal()] = 1;
        $SwitchMap$common$SesamePrompt[SesamePrompt.SESAME_PRO_PROMOTION.ordinal()] = 2;
        $SwitchMap$common$SesamePrompt$ = new int[SesamePrompt.values().length];
        $SwitchMap$common$SesamePrompt$[SesamePrompt.SESAME_PRO_PROMOTION.ordinal()] = 1;
        $SwitchMap$common$SesamePrompt$[SesamePrompt.SESAME_PERMISSION_PROMPT.ordinal()] = 2;
    }
}
