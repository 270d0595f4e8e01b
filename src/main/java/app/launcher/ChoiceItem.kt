package app.launcher

/**
 * An entry of the home screen list, placed by its kind and then by its order within the kind.
 */
interface ChoiceItem {
    /**
     * Compared before nameComparator, which only orders entries of the same kind.
     */
    val kind: HomeSection

    /** Columns the entry spans; 0 spans the whole row. */
    val columnCount: Int
        get() = 0

    /** Order within the kind: entries of one kind follow their list position. */
    val nameComparator: Int
        get() = (this as AbstractLauncherItem).position
}
