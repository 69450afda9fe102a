/*
 * Carries a single message string as an AbstractBase value.
 */
package app.ui;

 public final class MessageState extends AbstractBase {
    public final String msg; 
    public MessageState(String msg) {this.msg=msg; }
 }
