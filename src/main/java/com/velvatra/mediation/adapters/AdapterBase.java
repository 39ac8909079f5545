/*
 * Empty abstract class with no members, usable only as a common supertype.
 */
package com.velvatra.mediation.adapters;

public abstract class AdapterBase
{
}
