/*
 * Stores QuickAction rows keyed by a String id; QuickActionService looks them up by title, and the
 * derived query returns them all in ascending title order.
 */
package umun.system.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import umun.system.model.QuickAction;

@Repository
public interface QuickActionRepository extends JpaRepository<QuickAction, String> {
    List<QuickAction> findAllByOrderByTitle();
}
