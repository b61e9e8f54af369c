/*
 * Checks the geometric rules in ElementRules on fixed boxes. These cover alignment and adjacency
 * to a 400 x 100 field, redundant containers and overlap, and whether a node has an accessible
 * child, a labelling sibling or a label nearby.
 */
import app.a11y.analysis.AccessibilityNode
import app.a11y.analysis.ElementRules
import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ElementRulesTest {
    private val field = UiBounds(100, 100, 500, 200)

    @Test
    fun `aligned means the same box within a few pixels, adjacent a small gap in one row or column`() {
        // A box with every edge off by 8 pixels is still aligned, but one with its left edge off
        // by 9 is not.
        assertTrue(ElementRules.isAlignedWith(field, UiBounds(108, 92, 492, 208)))
        assertFalse(ElementRules.isAlignedWith(field, UiBounds(109, 100, 500, 200)))

        // A 10 pixel gap above within the field's columns counts as adjacent, and so does a 20
        // pixel gap to the right within its rows. A 50 pixel gap above does not, nor does a box
        // off the corner or a box inside the field.
        assertTrue(ElementRules.isAdjacentTo(field, UiBounds(100, 40, 300, 90)))
        assertTrue(ElementRules.isAdjacentTo(field, UiBounds(520, 120, 600, 180)))
        assertFalse(ElementRules.isAdjacentTo(field, UiBounds(100, 0, 300, 50)))
        assertFalse(ElementRules.isAdjacentTo(field, UiBounds(510, 210, 600, 260)))
        assertFalse(ElementRules.isAdjacentTo(field, UiBounds(150, 150, 200, 180)))
    }

    @Test
    fun `containers, overlaps and labels follow the enclosing boxes`() {
        val row = AccessibilityNode("android.widget.LinearLayout", bounds = UiBounds(0, 0, 600, 300), isClickable = true)
        val card = AccessibilityNode("com.example.CardButton", bounds = UiBounds(0, 0, 600, 300), isClickable = true)
        val icon = AccessibilityNode("android.widget.ImageView", bounds = UiBounds(10, 10, 60, 60), isClickable = true)
        val caption = AccessibilityNode("android.widget.TextView", text = "Caption", bounds = UiBounds(70, 10, 300, 60))
        val nodes = listOf(row, icon, caption)

        // Row and card share bounds and differ only in class, yet only row is redundant; a row
        // whose only child bounds equal its own is not.
        assertTrue(ElementRules.isRedundantContainer(row, listOf(icon.bounds)))
        assertFalse(ElementRules.isRedundantContainer(card, listOf(icon.bounds)))
        assertFalse(ElementRules.isRedundantContainer(row, listOf(row.bounds)))

        assertTrue(ElementRules.isOverlapped(icon, nodes))
        assertFalse(ElementRules.isOverlapped(caption, listOf(caption, icon)))

        assertTrue(ElementRules.hasAccessibleChild(row, nodes))
        assertFalse(ElementRules.hasAccessibleChild(icon, nodes))
        assertTrue(ElementRules.hasLabelingSibling(icon, listOf(row.copy(contentDescription = "Profile"), icon)))
        assertTrue(ElementRules.hasLabelNearby(icon, listOf(field, UiBounds(0, 0, 100, 100))))
        // Boxes that only touch at x 60 do not overlap, since right edges are exclusive.
        assertFalse(ElementRules.overlaps(icon.bounds, UiBounds(60, 10, 70, 60)))
    }
}
