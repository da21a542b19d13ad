/*
 * Holds the shared way to build the configuration parser and to write YAML into a temporary file;
 * the test server uses both. It checks that a configuration without server endpoints is refused
 * with a readable reason.
 */
package io.sydatra.payserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.sydatra.payserver.server.exception.ServerSetupException;
import io.sydatra.payserver.server.service.setup.parser.PayServerDefaultsProvider;
import io.sydatra.payserver.server.service.setup.parser.PayServerParser;
import io.sydatra.payserver.server.service.setup.parser.validator.PayServerConfigurationValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigFileTest {

    static PayServerParser parser() {
        // The mapper maps snake-case YAML keys to the configuration's properties.
        YAMLMapper yamlMapper = new YAMLMapper();
        yamlMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        return new PayServerParser(new PayServerConfigurationValidator(), yamlMapper, new PayServerDefaultsProvider());
    }

    static String write(String yaml) throws Exception {
        // Each call makes a new file that is deleted when the JVM exits. The content is written as
        // UTF-8, and the path is returned for the parser.
        File file = File.createTempFile("config", ".yaml");
        file.deleteOnExit();
        Files.write(file.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void configWithoutServerEntryStopsWithItsReason() throws Exception {
        // A devices list alone, with no server entry, must make parsing throw.
        String path = write("devices:\n  - identifier: mock\n    name: Mock\n    type: MOCK\n    comlink: MOCK\n");
        try {
            parser().parseConfigurationFile(path);
            fail("a config without server entry must not start");
        } catch (ServerSetupException e) {
            assertEquals("Configuration has no server endpoints configured. You must add at least one endpoint to start the server.", e.getMessage());
        }
    }
}
