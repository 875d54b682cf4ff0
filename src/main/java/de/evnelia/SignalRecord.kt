/*
 * Holds a serializable snapshot of flags, codes and timestamps whose defaults depend on
 * AppContext.isActive() at construction.
 */
package de.evnelia

import java.io.Serializable

class SignalRecord : Serializable {
   var flagOne: Boolean = AppContext.isActive()
   var flagTwo: Boolean = AppContext.isActive()
   var timeSix: Long = 0L
      private set
   var eventCombination: String = "000"
   var codeOne: Short
   var timeOne: Long
   var codeTwo: Short
   var timeTwo: Long
   var timeThree: Long
   var codeThree: Short
   var timeFour: Long
   var codeFour: Short
   var timeFive: Long

   /**
    * When active, codeOne and codeThree start at 1 and codeTwo at 0, and the reverse otherwise;
    * timeFour takes the construction time.
    */
   init {
      codeOne = if (AppContext.isActive()) {
         1.toShort()
      } else {
         0.toShort()
      }
      timeOne = 0L
      codeTwo = if (AppContext.isActive()) {
         0.toShort()
      } else {
         1.toShort()
      }
      timeTwo = 0L
      timeThree = 0L
      codeThree = if (AppContext.isActive()) {
         1.toShort()
      } else {
         0.toShort()
      }
      timeFour = System.currentTimeMillis()
      codeFour = 0.toShort()
      timeFive = 0L
   }

   constructor()

   /**
    * Initializers and init run before this body, so the codes still follow isActive() even when
    * the flags passed in differ.
    */
   constructor(flagOne: Boolean, flagTwo: Boolean, timeSix: Long, eventComb: String) {
      this.flagOne = flagOne
      this.flagTwo = flagTwo
      this.timeSix = timeSix
      this.eventCombination = eventComb
   }
}
