/*
 * Concrete ANAM whose authorization step accepts every authenticated peer.
 */
package fnal.vox.security;

public class MyANAM  extends ANAM
{
  public boolean authorize()
  {
    return true;
  }

}
