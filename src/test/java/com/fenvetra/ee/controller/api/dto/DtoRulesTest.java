package com.fenvetra.ee.controller.api.dto;

import appdynamics.pb.EPType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.sim.simagentoperations.LogHandlerParameters;
import com.fenvetra.ee.controller.api.dto.sim.simagentoperations.SIMAgentOperationParameters;
import com.fenvetra.ee.controller.api.dto.tag.Tag;
import com.fenvetra.ee.controller.api.dto.tag.TagInfo;
import com.fenvetra.ee.controller.api.dto.tag.TagPayload;
import com.fenvetra.ee.controller.api.dto.thousandeyes.ThousandEyesAlertHistoryRequest;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DtoRulesTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    @Test
    void simOperationTimesOutAfterThreeMinutes() {
        SIMAgentOperationParameters params = new SIMAgentOperationParameters();
        assertTrue(params.isOperationTimedout(), "start left at 0 is long past");

        params.setOperationStartTime(System.currentTimeMillis() - 2 * MINUTE);
        // The estimated minutes are not read: the window stays three minutes.
        params.setEstimatedOperationTimeInMinutes(1);
        assertFalse(params.isOperationTimedout());
        long remaining = params.estimateOperationTimeInMs();
        assertTrue(remaining > 0 && remaining <= MINUTE, "remaining " + remaining);

        params.setOperationStartTime(System.currentTimeMillis() - 3 * MINUTE - 1000);
        assertTrue(params.isOperationTimedout());
    }

    @Test
    void logHandlerTimeoutFollowsItsDuration() {
        LogHandlerParameters params = new LogHandlerParameters();
        params.setOperationStartTime(System.currentTimeMillis() - 4 * MINUTE);
        assertTrue(params.isOperationTimedout(), "default three minutes");
        assertTrue(params.estimateOperationTimeInMs() < 0);

        params.setDurationInMins(5);
        assertFalse(params.isOperationTimedout());
        long remaining = params.estimateOperationTimeInMs();
        assertTrue(remaining > 0 && remaining <= MINUTE, "remaining " + remaining);

        // Same base fields, but a base instance and a subclass instance never equal each other.
        SIMAgentOperationParameters base = new SIMAgentOperationParameters();
        base.setOperationStartTime(params.getOperationStartTime());
        assertNotEquals(base, params);
        assertNotEquals(params, base);
    }

    @Test
    void tagDtosSerializeAndTravelAsJson() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Tag("env", "prod", 7L, "agent"));
        }
        Tag tag = (Tag) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(List.of("env", "prod", 7L, "agent"),
                List.of(tag.getKey(), tag.getValue(), tag.getAccountId(), tag.getSource()));

        TagPayload payload = new TagPayload();
        payload.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
        payload.setApplicationId(3L);
        payload.setTags(List.of(new TagInfo(1, "team", "core")));
        ObjectMapper mapper = new ObjectMapper();
        TagPayload read = mapper.readValue(mapper.writeValueAsString(payload), TagPayload.class);
        assertEquals(EntityType.APPLICATION_COMPONENT_NODE, read.getEntityType());
        TagInfo info = read.getTags().get(0);
        assertEquals(List.of(1L, "team", "core"), List.of(info.getId(), info.getKey(), info.getValue()));
    }

    @Test
    void thousandEyesRequestFromBuilderAndJson() throws Exception {
        ThousandEyesAlertHistoryRequest built = ThousandEyesAlertHistoryRequest.builder()
                .appKey("app").domains(Set.of("a.example")).startTime(1).endTime(2).aggWindow(60).build();
        ThousandEyesAlertHistoryRequest read = new ObjectMapper().readValue(
                "{\"appKey\":\"app\",\"domains\":[\"a.example\"],\"startTime\":1,\"endTime\":2,"
                        + "\"aggWindow\":60,\"somethingNew\":true}", ThousandEyesAlertHistoryRequest.class);
        assertEquals(built, read);
        assertEquals(built.hashCode(), read.hashCode());
        assertNull(read.getLocations());

        read.setAggWindow(30);
        assertNotEquals(built, read);
        read.setAggWindow(60);
        read.setLocations(Set.of());
        assertNotEquals(built, read, "null and empty locations differ");
    }

    @Test
    void epTypeEnumsMatchTheirDescriptor() {
        assertEquals(EPType.EntryPointType.WEB, EPType.EntryPointType.valueOf(9));
        assertNull(EPType.EntryPointType.valueOf(12));
        assertEquals(EPType.ExitPointType.EXIT_JMS, EPType.ExitPointType.valueOf(EPType.ExitPointType.EXIT_JMS_VALUE));

        assertEquals("appdynamics.pb.Agent.EntryPointType", EPType.EntryPointType.getDescriptor().getFullName());
        assertEquals("ExitPointType", EPType.ExitPointType.getDescriptor().getName());
        for (EPType.EntryPointType type : EPType.EntryPointType.values()) {
            assertEquals(type.name(), type.getValueDescriptor().getName());
            assertEquals(type.getNumber(), type.getValueDescriptor().getNumber());
            assertSame(type, EPType.EntryPointType.valueOf(type.getValueDescriptor()));
        }
        for (EPType.ExitPointType type : EPType.ExitPointType.values()) {
            assertEquals(type.name(), type.getValueDescriptor().getName());
            assertEquals(type.getNumber(), type.getValueDescriptor().getNumber());
        }
        assertThrows(IllegalArgumentException.class,
                () -> EPType.EntryPointType.valueOf(EPType.ExitPointType.EXIT_DB.getValueDescriptor()));
    }
}
