/*
 * Persistent JPA record of a quick action: a title and description, plus the URL and HTTP request
 * method that carry the action out.
 */
package umun.system.model;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class QuickAction {

    /**
     * The title is the primary key, so each stored action has a distinct title.
     */
    @Id
    private String title;

    private String description;

    private String url;

    private String requestMethod;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }
}
