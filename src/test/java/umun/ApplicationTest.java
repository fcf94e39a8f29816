/*
 * Drives the backend through MockMvc with test properties for the admin token, unit name, jar
 * folder and keystore password. Each test sends authenticated GET requests and checks the status
 * and body, or waits for an expected command line in the file named by STUBS_LOG. The SSL test
 * turns on the ssl preference by putting a property source first in the environment. It then walks
 * renewal through a missing certificate folder, a missing jar folder and success. A test
 * configuration captures the scheduler's task registrar so the weekly renewal schedule can be
 * checked.
 */
package umun;

import static java.util.Collections.singletonMap;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;

/**
 * Runs with stubs/ first on PATH and STUBS_LOG, CERTBOT_LIVE under target/ (see the surefire setup).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = { "iam.admin-token=t0ken", "soft_reset_pr_name=backend-unit",
        "jar-folder=target/jar", "server.ssl.key-store-password=s3cret" })
@AutoConfigureMockMvc
public class ApplicationTest {

    // Static because Spring writes it from the configuration bean during startup, while the test
    // methods read it later on a separate test instance.
    private static ScheduledTaskRegistrar registrar;

    @TestConfiguration
    static class SchedulingProbe implements SchedulingConfigurer {
        @Override
        public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
            registrar = taskRegistrar;
        }
    }

    // If either environment variable is unset, the File constructor gets null and throws when the
    // test instance is built.
    private final File log = new File(System.getenv("STUBS_LOG"));
    private final File live = new File(System.getenv("CERTBOT_LIVE"));

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ConfigurableEnvironment env;

    @Before
    public void clearLog() {
        // Clears lines left by earlier tests, so awaitLog only matches output from the current
        // test.
        log.delete();
    }

    private ResultActions call(String url) throws Exception {
        // The token matches the iam.admin-token test property, so these requests pass the admin
        // check.
        return mvc.perform(get(url).header("Authorization", "Bearer t0ken"));
    }

    // Polls up to 100 times at 100 ms, about ten seconds in all, because the log line can appear
    // after the request has returned. The final call turns a timeout into a test failure.
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    private void awaitLog(final String line) throws Exception {
        // Needs a whole line to match exactly, not a substring.
        await(() -> log.exists() && Files.readAllLines(log.toPath()).contains(line));
    }

    @Test
    public void listsQuickActionsByTitleToAdminOnly() throws Exception {
        // The titles are expected in this order, which is alphabetical, and the third one, Soft
        // Reset, points at the soft restart URL.
        call("/api/v1/quickAction").andExpect(status().isOk())
                .andExpect(jsonPath("$[*].title").value(contains(
                        "Renew Certificate", "Server Reboot", "Soft Reset")))
                .andExpect(jsonPath("$[2].url").value("/api/v1/os/restart/soft"));
        mvc.perform(get("/api/v1/quickAction").header("Authorization", "Bearer wrong"))
                .andExpect(status().isUnauthorized()).andExpect(content().string("Admin token required."));
        // The right token without the "Bearer " prefix is still refused.
        mvc.perform(get("/api/v1/os/restart/hard").header("Authorization", "t0ken"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    public void softResetRestartsTheConfiguredUnit() throws Exception {
        call("/api/v1/os/restart/soft").andExpect(status().isOk());
        // The unit name comes from the soft_reset_pr_name test property.
        awaitLog("systemctl restart backend-unit");
    }

    @Test
    public void hardResetReboots() throws Exception {
        call("/api/v1/os/restart/hard").andExpect(status().isOk());
        awaitLog("reboot");
    }

    @Test
    public void renewSSLRebuildsTheKeystoreOnlyWhenInstalledAndRenewed() throws Exception {
        // With the ssl preference off by default, renewal is refused with 406.
        call("/api/v1/ssl").andExpect(status().isNotAcceptable());

        // The new source is placed first, so its ssl=true overrides every other source until the
        // finally block removes it for the other tests.
        env.getPropertySources().addFirst(new MapPropertySource("pref", singletonMap("ssl", (Object) "true")));
        try {
            FileSystemUtils.deleteRecursively(live);
            call("/api/v1/ssl").andExpect(status().isExpectationFailed())
                    .andExpect(content().string(containsString("No certificate folder")));

            // A domain folder under the live directory gets past the certificate check. The jar
            // folder is then removed so the keystore export fails with 409.
            new File(live, "example.org").mkdirs();
            final File keystore = new File("target/jar/keystore.p12");
            FileSystemUtils.deleteRecursively(keystore.getParentFile());
            call("/api/v1/ssl").andExpect(status().isConflict())
                    .andExpect(content().string("keystore export failed"));

            keystore.getParentFile().mkdirs();
            // The keystore must open with the server.ssl.key-store-password test value and hold a
            // key under the alias "tomcat".
            call("/api/v1/ssl").andExpect(status().isOk()).andExpect(content().string("SSL Renewed"));
            final KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                store.load(in, "s3cret".toCharArray());
            }
            assertTrue(store.isKeyEntry("tomcat"));
            awaitLog("systemctl restart backend-unit");
        } finally {
            env.getPropertySources().remove("pref");
        }
    }

    @Test
    public void renewSSLIsScheduledWeekly() {
        boolean scheduled = false;
        // The expression has Spring's six fields, seconds first, so it means 00:15:00 every
        // Sunday. It must also be bound to the autoRenewSSL method.
        for (CronTask task : registrar.getCronTaskList())
            scheduled |= task.getExpression().equals("0 15 0 * * SUN")
                    && ((ScheduledMethodRunnable) task.getRunnable()).getMethod().getName().equals("autoRenewSSL");
        assertTrue(scheduled);
    }
}
