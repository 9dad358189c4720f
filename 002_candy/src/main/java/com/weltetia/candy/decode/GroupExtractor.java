/*
 * Maps CAN identifiers to the first group whose mask matches, scanning the groups in array order.
 * getGroup and listGroups share two caches, one of hits and one of identifiers that match nothing,
 * so each identifier is scanned at most once per extractor. The group array is fixed at
 * construction, so the caches never need clearing.
 */
package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ordnet CAN-Identifier anhand der Identifier-Masken den Gruppen zu.
 * Gefundene und unbekannte Identifier werden zwischengespeichert.
 */

public class GroupExtractor {

  private final Group[] groups;
  private final Map<Long, Group> canIdentifierToGroup = new HashMap<Long, Group>();
  private final Set<Long> canIdentifiersUnknown = new HashSet<Long>();

  /**
   * Leerer Extractor ohne Gruppen.
   */
  public GroupExtractor() {
    groups = new Group[0];
  }

  GroupExtractor(Group... groups) {
    this.groups = groups;
  }

  /**
   * @return die Gruppe zum CAN-Identifier oder null, wenn keine Maske passt
   */
  public Group getGroup(long canIdentifier) {
    Group group = canIdentifierToGroup.get(canIdentifier);
    if (group == null && !canIdentifiersUnknown.contains(canIdentifier)) {
      // Order matters when masks overlap: the earlier group in the array wins and is cached.
      for (Group g : groups) {
        if (g.getCanIdentifierMask().matches(canIdentifier)) {
          canIdentifierToGroup.put(canIdentifier, g);
          group = g;
          break;
        }
      }

      if (group == null) {
        canIdentifiersUnknown.add(canIdentifier);
      }
    }
    return group;
  }

  /**
   * @return zu jedem CAN-Identifier der Liste die Gruppe oder null
   */
  public Group[] listGroups(CanList canList) {
    // The result array runs parallel to canList.listIdentifiers(): index i holds the group of
    // identifier i, or null when no mask matches.
    long[] canIdentifiers = canList.listIdentifiers();
    Group[] groups = new Group[canIdentifiers.length];
    for (int i = 0; i < canIdentifiers.length; i++) {
      long canIdentifier = canIdentifiers[i];
      Group group = canIdentifierToGroup.get(Long.valueOf(canIdentifier));
      if (group == null && !canIdentifiersUnknown.contains(Long.valueOf(canIdentifier))) {
        for (Group g : this.groups) {
          if (g.getCanIdentifierMask().matches(canIdentifier)) {
            canIdentifierToGroup.put(Long.valueOf(canIdentifier), g);
            group = g;
            break;
          }
        }

        if (group == null) {
          canIdentifiersUnknown.add(Long.valueOf(canIdentifier));
        }
      }
      groups[i] = group;
    }
    return groups;
  }
}
