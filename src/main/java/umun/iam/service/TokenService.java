package umun.iam.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import umun.core.constants.ValidationException;

@Service
public class TokenService {

    /**
     * Defaults to empty, which makes getAdminToken refuse every call.
     */
    @Value("${iam.admin-token:}")
    private String adminToken;

    /**
     * Returns the token of a "Bearer <token>" header when it is the configured admin token; with no
     * admin token configured, every call is refused.
     */
    public String getAdminToken(String authHeader) throws ValidationException {
        String prefix = "Bearer ";
        // The empty check comes first, so with no token configured even a null header gets the
        // ValidationException. Otherwise a null header throws NullPointerException. The prefix is
        // case-sensitive, and a bare token without it is refused.
        if ( adminToken.isEmpty() || !authHeader.startsWith(prefix) || !authHeader.substring(prefix.length()).equals(adminToken) )
            throw new ValidationException("Admin token required.", HttpStatus.UNAUTHORIZED);
        return adminToken;
    }
}
