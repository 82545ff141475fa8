// Stand-in for React Native's ReactHost (the new-architecture host; nothing here runs through it).
package com.facebook.react

interface ReactHost
