package com.fenvetra.ee.transactiondefinition.config.xml;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.xml.XMLWriter;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AMatchRuleXmlTest {

    static class Rule implements IMatchPointRule {
        boolean enabled;
        int priority;
        String ruleId;
        boolean excluded;

        Rule() {
        }

        Rule(boolean enabled, int priority, String ruleId, boolean excluded) {
            this.enabled = enabled;
            this.priority = priority;
            this.ruleId = ruleId;
            this.excluded = excluded;
        }

        @Override public boolean isEnabled() { return enabled; }
        @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
        @Override public int getPriority() { return priority; }
        @Override public void setPriority(int priority) { this.priority = priority; }
        @Override public String getRuleId() { return ruleId; }
        @Override public void setRuleId(String ruleId) { this.ruleId = ruleId; }
        @Override public boolean isExcluded() { return excluded; }
        @Override public void setExcluded(boolean excluded) { this.excluded = excluded; }
    }

    static class Generator extends AMatchRuleGenerator {
        @Override
        public String getMatchRuleTagName() {
            return "pojo-rule";
        }

        @Override
        public Element addMatchRuleDetail(XMLWriter writer, Element matchRule, IMatchPointRule rule) {
            writer.addTextNode(matchRule, CLASS_NAME, "com.example.Shop");
            return matchRule;
        }
    }

    private static List<String> childNames(Element element) {
        List<String> names = new ArrayList<String>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            names.add(child.getNodeName());
        }
        return names;
    }

    private static Rule parse(Element element) {
        Rule read = new Rule(true, -1, "unset", true);
        AMatchRuleParser.parseCommon(element, read);
        return read;
    }

    @Test
    void toXmlReadsBackThroughParseCommon() throws Exception {
        Element element = new Generator().toXML(new Rule(false, 7, "r-1", true));
        assertEquals("pojo-rule", element.getTagName());
        assertEquals(List.of("enabled", "priority", "ruleId", "excluded", "class-name"), childNames(element));

        Rule read = parse(element);
        assertFalse(read.enabled);
        assertEquals(7, read.priority);
        assertEquals("r-1", read.ruleId);
        assertTrue(read.excluded);
    }

    @Test
    void nullRuleIdIsLeftOutByToXmlButWrittenAsTextByWriteCommon() throws Exception {
        Element generated = new Generator().toXML(new Rule(true, 0, null, false));
        assertFalse(childNames(generated).contains("ruleId"));
        assertNull(parse(generated).ruleId);

        XMLWriter writer = new XMLWriter();
        Element written = writer.createElement("rule");
        AMatchRuleParser.writeCommon(writer, written, new Rule(false, 3, null, true));
        assertEquals(List.of("enabled", "priority", "ruleId", "excluded"), childNames(written));
        Rule read = parse(written);
        assertEquals("null", read.ruleId);
        assertFalse(read.enabled);
        assertEquals(3, read.priority);
        assertTrue(read.excluded);
    }

    @Test
    void missingOrBadTagsGiveDefaults() throws Exception {
        XMLWriter writer = new XMLWriter();
        Element empty = writer.createElement("rule");
        Rule read = parse(empty);
        assertTrue(read.enabled);
        assertEquals(0, read.priority);
        assertNull(read.ruleId);
        assertFalse(read.excluded);

        Element bad = writer.createElement("rule");
        writer.addTextNode(bad, "enabled", "yes");
        writer.addTextNode(bad, "priority", "high");
        writer.addTextNode(bad, "excluded", "maybe");
        read = parse(bad);
        assertFalse(read.enabled);
        assertEquals(0, read.priority);
        assertFalse(read.excluded);
    }
}
