/*
 * Keeps process-wide state in a lazily created singleton: the server base URL, the login token,
 * the reader serial string and one fingerprint reader object. The reader exists only after
 * createFAP30UsbReader runs. Before that, getFAP30UsbReader returns null, setFAP30UsbReaderHandler
 * does nothing and isFAP30UsbReaderLinked returns false.
 */
package com.ixmerex.data;

import android.content.Context;
import android.os.Handler;

import com.ellavo.fpdevice.FAP30UsbReader;

public class Global {
    private static Global instance;              //全局唯一实例
    private FAP30UsbReader mFAP30UsbReader=null; //USB指纹仪采集库类对象指针

    //参数
    public String SURL="https://piwen.example";  //系统URL
    public String TOKEN="";                      //系统登录Token
    public String MYFA30="xwnihao";              //本地指纹仪序列号

    //获取全局惟一实例
    public  static  Global getInstance() {
        if(instance==null)
            instance = new Global();     //第一次调用时创建实例
        return  instance;
    }

    //设置Token
    public void setTOKEN(String _token){
        TOKEN=_token;
    }

    //创建FAP30USB对象并构造
    public  void  createFAP30UsbReader(Context cx, Handler handler){
        // Later calls keep the first reader with its first context and handler; only
        // setFAP30UsbReaderHandler changes where its messages go.
        if(mFAP30UsbReader==null) {
            mFAP30UsbReader = new FAP30UsbReader();
            mFAP30UsbReader.SetContextHandler(cx, handler);
        }
    }

    //设置FAP30USB句柄
    public void setFAP30UsbReaderHandler(Handler handler){
        if(mFAP30UsbReader!=null) {
            mFAP30UsbReader.SetHandler(handler);
        }
    }

    //获取FAP30USB对象
    public FAP30UsbReader  getFAP30UsbReader(){
        return  mFAP30UsbReader;
    }

    public  boolean isFAP30UsbReaderLinked(){
        if(mFAP30UsbReader!=null) {
            return mFAP30UsbReader.isOpening();
        }else{
            return false;
        }

    }
}
