/*
 * Lists every registered quick action, sorted by title, through GET /api/v1/quickAction for admin
 * callers only. Other controllers register these actions at startup.
 */
package umun.system.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import umun.core.constants.ValidationException;
import umun.iam.service.TokenService;
import umun.system.service.QuickActionService;

@RestController
@CrossOrigin( "*" )
public class QuickActionController {

    @Autowired
    private QuickActionService quickActionService;

    @Autowired
    private TokenService tokenService;

    @GetMapping("/api/v1/quickAction")
    public ResponseEntity<?> read( @RequestHeader("Authorization") String authHeader )
    {
        try {
            // Used only for its ValidationException; a failed check returns that exception's
            // status and message instead of the list.
            tokenService.getAdminToken(authHeader);
            return ResponseEntity.ok(quickActionService.read());
        } catch (ValidationException e) {
            return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
        }
    }
}
