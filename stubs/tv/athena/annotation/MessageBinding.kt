// Stand-in for the Sly annotation that marks a message handler; the generated $$SlyBinder does the binding.
package tv.athena.annotation

annotation class MessageBinding(val scheduler: Int = 0)
