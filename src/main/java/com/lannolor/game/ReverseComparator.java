/*
 * Compares two strings in descending lexicographic order, so sorting with it puts larger strings
 * first.
 */
package com.lannolor.game;

import unnamed.Comparator;

final class ReverseComparator implements Comparator {
   ReverseComparator(GameCanvas engine) {
   }

   public final int compare(Object first, Object second) {
      String firstText = (String)first;
      String secondText = (String)second;
      // Swapping the operands reverses String.compareTo, so compare("a", "b") returns a positive
      // value.
      return secondText.compareTo(firstText);
   }
}
