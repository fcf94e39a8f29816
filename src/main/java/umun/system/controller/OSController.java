/*
 * Registers two admin quick actions that point at this controller's own endpoints, and serves
 * those endpoints. One restarts the backend service; the other reboots the machine. Each endpoint
 * first checks for an admin token in the Authorization header. A ValidationException from that
 * check is returned with its own status and message. An IOException from starting the OS command
 * becomes 417 Expectation Failed. SSLController also calls restartService after it rebuilds the
 * keystore.
 */
package umun.system.controller;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import umun.core.constants.ValidationException;
import umun.core.service.SystemPrefService;
import umun.iam.service.TokenService;
import umun.system.service.QuickActionService;

@CrossOrigin( "*" )
@RestController
@RequestMapping(value = "/api/v1/os")
public class OSController {

    @Autowired
    private QuickActionService quickActionService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private SystemPrefService systemPrefService;


    /**
     * ContextRefreshedEvent can fire more than once per run, but QuickActionService.set overwrites
     * by title, so repeated refreshes update these two entries rather than adding copies.
     */
    @EventListener
    public void startUp(ContextRefreshedEvent event) {
        quickActionService.set("Soft Reset",
                "CAUTION: This will restart the backend software. This might take upto a minute to complete.",
                "/api/v1/os/restart/soft", "GET"
        );

        quickActionService.set("Server Reboot",
                "CAUTION: This will reboot the server. This might take upto 2 minutes to complete.",
                "/api/v1/os/restart/hard", "GET"
        );
    }

    @GetMapping("/restart/soft")
    public ResponseEntity<?> softReset( @RequestHeader("Authorization") String authHeader ) {
        try {
            // The returned token is not used; the call is here only for the ValidationException it
            // throws when the header does not carry an admin token.
            tokenService.getAdminToken(authHeader);
            // Runtime.exec starts the command and does not wait for it, so the OK below only means
            // the restart was launched, not that it finished.
            restartService();
            return ResponseEntity.ok("Restarting the backend software.");
        } catch (ValidationException e) {
            return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.EXPECTATION_FAILED).body("Restart command could not be run. Please check logs.");
        }
    }

    public void restartService() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        // The service name comes from the "soft_reset_pr_name" preference, with "om" passed as the
        // default, so an unset preference gives the command "systemctl restart om".
        runtime.exec("systemctl restart " + systemPrefService.getValue("soft_reset_pr_name", "om"));
    }

    @GetMapping("/restart/hard")
    public ResponseEntity<?> hardReset( @RequestHeader("Authorization") String authHeader ) {
        try {
            // Same admin check as the soft reset; no reboot is attempted unless it passes.
            tokenService.getAdminToken(authHeader);

            Runtime runtime = Runtime.getRuntime();
            // As with the soft reset, exec returns at once, so the response is built while the
            // reboot may already be under way.
            runtime.exec("reboot");
            return ResponseEntity.ok("Rebooting the server machine.");
        } catch (ValidationException e) {
            return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.EXPECTATION_FAILED).body("Reboot command could not be run. Please check logs.");
        }
    }
}
