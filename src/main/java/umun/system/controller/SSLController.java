/*
 * Renews the TLS certificate with certbot, rebuilds the PKCS#12 keystore from the renewed files,
 * then restarts the backend through OSController so it loads the new keystore. Renewal runs from
 * the admin-only GET /api/v1/ssl endpoint, which first checks that SSL is enabled, and also on a
 * weekly cron schedule. autoRenewSSL finds the certificate folder by reading certbot's standard
 * output. If no folder is found, the collected standard error becomes the error message. Every
 * failure is raised as a ValidationException, which the endpoint maps to an HTTP status.
 */
package umun.system.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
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
@RequestMapping(value = "/api/v1/ssl")
public class SSLController {

    @Autowired
    private OSController osController;

    @Autowired
    private QuickActionService quickActionService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private SystemPrefService systemPrefService;

    @Autowired
    private Environment env;

    @EventListener
    public void startUp(ContextRefreshedEvent event) {

        // Registered on each context refresh; set overwrites by title, so the entry is updated
        // rather than duplicated.
        quickActionService.set( "Renew Certificate",
                "DANGER: This will restart the backend software. This might take a very long time, please do not try again before atleast half hour. Can cause unforeseen errors. Keep a backend dev handy.",
                "/api/v1/ssl", "GET"
        );
    }

    @GetMapping
    public ResponseEntity<?> renewSSL(@RequestHeader("Authorization") String authHeader)
    {
        try {
            tokenService.getAdminToken(authHeader);

            // Returns 406 Not Acceptable before certbot is started when SSL is not enabled.
            if( !systemPrefService.isSSL() )
                return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body("Renew not possible since SSL is not installed on this server.");

            // Runs synchronously, so the request waits for certbot and openssl to finish; any
            // ValidationException raised inside is turned into a response by the catch below.
            autoRenewSSL();

            return ResponseEntity.ok("SSL Renewed");

        } catch (ValidationException e) {
            return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
        }
    }

    /**
     * The cron fields are second, minute, hour, day of month, month and weekday, so this fires at
     * 00:15:00 every Sunday.
     */
    @Scheduled(cron = "0 15 0 * * SUN")
    public void autoRenewSSL() throws ValidationException {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process proc = runtime.exec("certbot renew");

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            // Read the output from the command
            System.out.println("Renewing SSL Certificate:\n");
            String s = null;
            // Set when the success line is seen and cleared on the next line, so only the single
            // line right after it is parsed; if the success line appears again, the later folder
            // replaces the earlier one.
            boolean certFolderLineIsNext = false;
            String certBotFolder = null;
            // All of standard output is read before standard error, and each line is echoed with a
            // "--> " prefix.
            while ((s = stdInput.readLine()) != null) {
                System.out.println("--> "+s);
                if(certFolderLineIsNext) {
                    certFolderLineIsNext = false;
                    // The folder is the trimmed line up to "/fullchain.pem"; for a next line such
                    // as "  /etc/letsencrypt/live/example.com/fullchain.pem (success)" this yields
                    // "/etc/letsencrypt/live/example.com".
                    certBotFolder = s.trim().substring(0, s.trim().indexOf("/fullchain.pem")) ;
                }
                if(s.trim().startsWith("Congratulations, all renewals succeeded"))
                    certFolderLineIsNext = true;
            }
            System.out.println("Certbot folder: "+certBotFolder);
            // Read any errors from the attempted command
            System.out.println("Here is the standard error of the command (if any):\n");
            // Each error line is appended after a newline, so two lines "a" and "b" give "\na\nb";
            // the text stays empty when certbot wrote nothing to standard error.
            String err = "";
            while ((s = stdError.readLine()) != null) {
                System.out.println("--! "+s);
                err += "\n"+s;
            }
            stdInput.close();
            stdError.close();
            // Waits only after both streams are drained; the exit code is not checked, and the
            // outcome is judged by whether a folder was parsed.
            proc.waitFor();

            // A null folder means certbot never printed the success line, so the standard error
            // text is returned with 417 Expectation Failed and the keystore is left unchanged.
            if( certBotFolder == null)
                throw new ValidationException( err, HttpStatus.EXPECTATION_FAILED);

            // The keystore is written to the "jar-folder" preference, with "/root/jar" passed as
            // the default.
            String p12OutFolder = systemPrefService.getValue("jar-folder", "/root/jar");
            // The keystore password is the Spring property server.ssl.key-store-password; if it is
            // missing, this throws with 404 before openssl runs.
            String password = env.getProperty("server.ssl.key-store-password");
            if(password == null)
                throw new ValidationException("ssl key-store-password not found", HttpStatus.NOT_FOUND);

            if( certBotFolder != null)
            {
                // The keystore is rebuilt from certbot's fullchain, privkey and chain files into
                // the jar folder, reusing the configured key-store password for both input and
                // output; openssl reads it from its environment, not from its command line.
                String command = String.format("openssl pkcs12 -export"
                                +" -in %s/fullchain.pem"
                                + " -inkey %s/privkey.pem"
                                + " -out %s/keystore.p12"
                                + " -name tomcat"
                                + " -CAfile  %s/chain.pem"
                                + " -caname root -passin env:KEYSTORE_PASSWORD -passout env:KEYSTORE_PASSWORD",
                        certBotFolder, certBotFolder, p12OutFolder, certBotFolder );
                // Splitting on runs of spaces collapses the double space before the chain.pem path
                // into one separator; inheritIO sends openssl's output to this JVM's console.
                ProcessBuilder export = new ProcessBuilder( command.split(" +")).inheritIO();
                // The variable is set only in the child process's environment, which is where the
                // -passin and -passout env:KEYSTORE_PASSWORD options read it.
                export.environment().put("KEYSTORE_PASSWORD", password);
                // The restart waits until openssl has written keystore.p12.
                if( export.start().waitFor() != 0)
                    throw new ValidationException("keystore export failed", HttpStatus.CONFLICT);
                // Launches systemctl restart and returns without waiting, so the endpoint's "SSL
                // Renewed" reply is built before the restart completes.
                osController.restartService();
            }

        } catch (IOException | InterruptedException e) {
            // I/O and interrupt failures are printed and then rethrown as 409 Conflict, with the
            // exception's toString as the message.
            e.printStackTrace();
            throw new ValidationException( e.toString(), HttpStatus.CONFLICT );
        }
    }
}
