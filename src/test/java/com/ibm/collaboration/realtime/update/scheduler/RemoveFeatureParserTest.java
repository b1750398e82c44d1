/*
 * Parses an inline uninstall document holding two uninstallFeature elements and checks that each
 * becomes a RemoveFeatureOp in document order. The first element sets matchType and force; the
 * second leaves both out and sets only disableOnly, so the attributes it omits must fall back to
 * their defaults.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.update.model.RemoveFeatureOp;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** uninstall.xml names the features to remove, with their version rule. */
class RemoveFeatureParserTest {

    @Test
    void readsEachFeatureToRemove() {
        RemoveFeatureParser parser = new RemoveFeatureParser();
        // The first element maps matchType "greaterOrEqual" to RULE_GREATER_OR_EQUAL; the second
        // element has no matchType and no force.
        parser.parse(new InputSource(new StringReader("<uninstall>"
                + "<uninstallFeature id=\"a.feature\" version=\"1.0.0\" matchType=\"greaterOrEqual\" force=\"true\"/>"
                + "<uninstallFeature id=\"b.feature\" version=\"2.0.0\" disableOnly=\"true\"/></uninstall>")));
        List<?> ops = parser.getRemoveFeatureOps();
        assertEquals(2, ops.size());
        RemoveFeatureOp a = (RemoveFeatureOp) ops.get(0);
        assertEquals("a.feature", a.getFeatureId());
        assertEquals(RemoveFeatureOp.RULE_GREATER_OR_EQUAL, a.getMatchType());
        assertTrue(a.force());
        // The second element has no force attribute, so force must default to false.
        assertFalse(((RemoveFeatureOp) ops.get(1)).force());
        assertTrue(((RemoveFeatureOp) ops.get(1)).disableOnly());
    }
}
