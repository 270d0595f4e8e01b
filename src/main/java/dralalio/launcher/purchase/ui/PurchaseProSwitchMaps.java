/*
 * Builds lookup tables that turn a PurchaseFlow.State or a PurchaseProActivity.LockState into a
 * small case number, so a switch on these enums can branch on a fixed int. Each table is sized to
 * its enum's value count and indexed by ordinal. A constant left unassigned keeps 0, which matches
 * no case.
 */
package dralalio.launcher.purchase.ui;

import common.PurchaseFlow;

public final class PurchaseProSwitchMaps {
    /**
     * Covers only SHOW_BUY_SUB, SHOW_BUY_ANY and BOUGHT_SOMETHING, as 1 to 3; every other state,
     * such as BUYING, reads as 0.
     */
    public static final int[] $SwitchMap$common$PurchaseFlow$State = new int[PurchaseFlow.State.values().length];
    /**
     * Blank final, assigned once in the static block, where all eight listed states get the
     * numbers 1 through 8.
     */
    public static final int[] $SwitchMap$common$PurchaseFlow$State$;
    public static final int[] $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState;

    static {
        $SwitchMap$common$PurchaseFlow$State[PurchaseFlow.State.SHOW_BUY_SUB.ordinal()] = 1;
        $SwitchMap$common$PurchaseFlow$State[PurchaseFlow.State.SHOW_BUY_ANY.ordinal()] = 2;
        $SwitchMap$common$PurchaseFlow$State[PurchaseFlow.State.BOUGHT_SOMETHING.ordinal()] = 3;
        $SwitchMap$common$PurchaseFlow$State$ = new int[PurchaseFlow.State.values().length];
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.SHOW_BUY_SUB.ordinal()] = 1;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.SHOW_BUY_ANY.ordinal()] = 2;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.BOUGHT_SOMETHING.ordinal()] = 3;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.WAITING_FOR_CONNECTION.ordinal()] = 4;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.VERIFICATION_RUNNING.ordinal()] = 5;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.VERIFICATION_FAILED.ordinal()] = 6;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.BILLING_CLIENT_NOT_READY.ordinal()] = 7;
        $SwitchMap$common$PurchaseFlow$State$[PurchaseFlow.State.BUYING.ordinal()] = 8;
        // LockState table: NONE, LOCKED and UNLOCKED become 1, 2 and 3.
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState = new int[PurchaseProActivity.LockState.values().length];
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.NONE.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.LOCKED.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$purchase$ui$PurchaseProActivity$LockState[PurchaseProActivity.LockState.UNLOCKED.ordinal()] = 3;
    }
}
