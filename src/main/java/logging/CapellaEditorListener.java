/*
 * Records model edits made through an EMF transactional editing domain as timestamped text lines.
 * After each change event, resourceSetChanged walks the event's notifications. It turns each ADD,
 * SET or REMOVE on an EObject into one line of fields joined by LoggingHelper.separator. It then
 * prints the batch and appends it to the shared LoggingHelper.logStr buffer, which other code
 * later writes out. The other overrides leave the listener passive, and transactionAboutToCommit
 * adds no command before commit.
 */
package logging;

import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.RollbackException;
import org.polarsys.capella.common.data.modellingcore.AbstractNamedElement;

import util.LoggingHelper;

public class CapellaEditorListener implements ResourceSetListener {

	@Override
	public NotificationFilter getFilter() {
		return null;
	}

	@Override
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		return null;
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		String log = "";
		String subjectToWrite = "";
		List<Notification> notifications = event.getNotifications();
		for (Notification notif : notifications) {
			// Reset for each notification so that a skipped one cannot reuse the previous
			// notification's line.
			subjectToWrite = "";
			// Only single ADD, SET and REMOVE events count. Other types such as ADD_MANY,
			// REMOVE_MANY or UNSET, and notifications whose notifier is not an EObject, add
			// nothing.
			if (notif.getEventType() == Notification.ADD && notif.getNotifier() instanceof EObject) {
				if (notif.getNewValue() != null) {
					// The class recorded is the notifier's, the container that receives the value,
					// not the added value's. An unnamed value leaves the last field empty, giving
					// millis, ADD, container class and an empty name.
					String objClass = notif.getNotifier().getClass().getSimpleName();
					String objName = "";
					if (notif.getNewValue() instanceof AbstractNamedElement) {
						objName = ((AbstractNamedElement) notif.getNewValue()).getName();
					}
					subjectToWrite = String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "ADD" + LoggingHelper.separator
							+ objClass + LoggingHelper.separator + objName;
				}

				if (subjectToWrite != "") {
					log += subjectToWrite + "\n";
				}
			} else if ( notif.getEventType() == Notification.SET && notif.getNotifier() instanceof EObject) {
				// A change from or to null is not logged.
				if ( notif.getOldValue() != null && notif.getNewValue() != null ) {
					
					String objClass = notif.getNotifier().getClass().getSimpleName();
					
					String oldValueText = "OldValue{" + notif.getOldValue().getClass().getSimpleName() + ":" +  notif.getOldValue().toString() + "}";
					String newValueText = "NewValue{" + notif.getNewValue().getClass().getSimpleName() + ":" +  notif.getNewValue().toString() + "}";
					subjectToWrite = String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "SET" + LoggingHelper.separator
							+ objClass + LoggingHelper.separator + oldValueText + LoggingHelper.separator + newValueText;
				}
				
				
				if( subjectToWrite != "") {
					log += subjectToWrite + "\n";
				}
			} else if ( notif.getEventType() == Notification.REMOVE && notif.getNotifier() instanceof EObject) {
				// Unlike ADD and SET, every REMOVE builds a line, using the removed element's name
				// when it has one and its toString otherwise.
				String objClass = notif.getNotifier().getClass().getSimpleName();
				
				String oldValueText = "OldValue{" + notif.getOldValue().getClass().getSimpleName() + ":";
				if ( notif.getOldValue() instanceof AbstractNamedElement ) {
					oldValueText += ((AbstractNamedElement) notif.getOldValue()).getName();
				} else {
					oldValueText += notif.getOldValue().toString();
				}
				oldValueText += "}";
				
				subjectToWrite = String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "REMOVE" + LoggingHelper.separator
						+ objClass + LoggingHelper.separator + oldValueText; 

				if( subjectToWrite != "") {
					log += subjectToWrite + "\n";
				}
			}
		}

		// A trailing blank line separates one event's batch from the next, and an event with no
		// logged notifications adds nothing.
		if (log != "") {
			log += "\n";
		}

		System.out.print(log);
		
		LoggingHelper.logStr += log;
	}

	@Override
	public boolean isAggregatePrecommitListener() {
		return false;
	}

	@Override
	public boolean isPrecommitOnly() {
		return false;
	}

	@Override
	public boolean isPostcommitOnly() {
		return false;
	}
}
