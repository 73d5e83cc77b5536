/*
 * Mutable bean for one message list entry, with a getter and setter for each field. With no
 * constructor, the name and content start null and head starts at 0.
 */
package cn.com.telnetor.entity;

/**
 * 消息列表的一项：名称、头像图片资源、内容
 */
public class Message {

    private String name;
    private int head;
    private String content;

    public String getName() {return name;}
    public void setName(String name) {this.name = name;}
    public int getHead() {return head;}
    public void setHead(int head) {this.head = head;}
    public String getContent() {return content;}
    public void setContent(String content) {this.content = content;}
}
