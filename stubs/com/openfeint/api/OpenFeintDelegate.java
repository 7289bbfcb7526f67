// Stand-in for the OpenFeint game network's delegate, which callers subclass with no methods.
package com.openfeint.api;

public abstract class OpenFeintDelegate
{
}
