/*
 * Declares an empty package-private class with no members.
 */
package io.mpos.process.factory;

class ProcessStateSwitchMap {
}
