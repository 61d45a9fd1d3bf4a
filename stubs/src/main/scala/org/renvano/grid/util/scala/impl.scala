/*
 * Stand-in for the grid kernel's Scala marker annotation `impl`: marks a member that implements an
 * abstract member of its parent. It has no behaviour.
 */
package org.renvano.grid.util.scala

import scala.annotation.StaticAnnotation

/**
 * Marks a member as the implementation of an inherited abstract member.
 */
class impl extends StaticAnnotation
