/*
 * Creates or updates quick actions keyed by title and lists them sorted by title. set loads the
 * entry by title, creates it if absent, then overwrites its description, URL and method. Calling
 * set twice with the same title therefore leaves one entry.
 */
package umun.system.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import umun.system.model.QuickAction;
import umun.system.repository.QuickActionRepository;

@Service
public class QuickActionService {

    @Autowired
    private QuickActionRepository repository;

    public QuickAction set(String title, String description, String url, String method)
    {
        QuickAction quickAction = repository.findOne(title);
        if ( quickAction == null ) {
            quickAction = new QuickAction();
            quickAction.setTitle(title);
        }

        quickAction.setDescription(description);
        quickAction.setUrl(url);
        quickAction.setRequestMethod(method);
        // Flushes at once, so the change is written to the database before the method returns.
        repository.saveAndFlush(quickAction);
        return quickAction;
    }

    public List<QuickAction> read() {
        return repository.findAllByOrderByTitle();
    }
}
