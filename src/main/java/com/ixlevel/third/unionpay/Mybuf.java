/*
 * Pairs a byte array with a length, storing both without copying or checking.
 */
package com.ixlevel.third.unionpay;

class Mybuf {

    public byte[] buf;
    public int size ;
   
    public Mybuf( byte[] aryBuf , int nLen ){
       buf = aryBuf ;
       size = nLen ;
    }
  }
