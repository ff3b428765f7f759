/*
 * Builds fixed, in-memory lists of article items for a list screen that has one item type. Each
 * item holds a relative file path and, optionally, an image address, a title, a summary and a
 * time. getData and getData2 each create a new ArrayList filled with new instances on every call,
 * so a caller can reorder or edit the list it gets without changing what a later call returns. The
 * first list fills every field except time; the second fills only the file path and leaves the
 * other four as empty strings. getItemType returns the same constant for every instance, so items
 * from both lists share one view type.
 */
package com.dalravik.edit.iseven.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Items for a BaseRecyclerViewAdapter multi-type list; implements its item-type interface
 * (MultiItemEntity) and Serializable so an instance can be passed whole between screens. All fields
 * are public and mutable, so a serialized copy carries whatever values were set at the time.
 */
public class ArticleModel implements MultiItemEntity, Serializable {
    //    标题
    public String title;
    //    简介
    public String summary;
    //    时间
    public String time;
    //    图片
    public String img;
    //    内容
    public String filePath;


    /**
     * Argument order differs from field declaration order: image first, then title, summary, time
     * and file path.
     */
    public ArticleModel(String img, String title, String summary, String time, String filePath) {
        // Each argument is stored as given, with no null or empty checks, so the empty strings
        // passed by getData2 stay empty strings rather than becoming null.
        this.img = img;
        this.title = title;
        this.summary = summary;
        this.time = time;
        this.filePath = filePath;
    }

    /**
     * Returns 0 whatever the fields hold, so a multi-type adapter sends every item, full or
     * path-only, to the same layout. Telling items apart by type would need a different return
     * value here, worked out from the fields.
     */
    @Override
    public int getItemType() {
        return 0;
    }

    /**
     * Builds 14 items whose list position follows the order of the add calls below. The number in
     * each file path is the position plus one, so position 0 holds "a1/t1.txt" and position 13
     * holds "a1/t14.txt".
     */
    public static List<ArticleModel> getData() {
        // A new list is made on each call rather than shared through a static field, so changes a
        // caller makes are not seen by other callers.
        List<ArticleModel> data = new ArrayList<ArticleModel>();
        // The time argument is "" in all 14 entries, so any view that binds time shows an empty
        // string, never null. Title and summary are literal text written here, not loaded from the
        // file path.
        data.add(new ArticleModel("http://www.3qpy.com/uploads/ueditor/20231201/1-231201160510624.jpg", "一些实用的音频剪辑技巧", "音频剪辑是一种常用的后期处理技术，它可以帮助我们修剪、调整和改进音频文件。以下是一些实用的音频剪辑技巧：", "", "a1/t1.txt"));
        data.add(new ArticleModel("https://pics0.baidu.com/feed/242dd42a2834349ba3823c5d6e43b3c534d3be93.png@f_auto?token=2fbe882233ac12eae01786a811b0f750", "音频剪辑怎么剪？操作轻松又好懂的三种方法", "音频分为很多个部分，在处理的时候都要合理的去划分好，尤其是音频的内容进行裁剪，如果自己需要指定的音频内容部分就需要去细微的进行剪辑，多余的部分可以在剪辑完成之后都删除掉，留下需要的部分再去处理就可以得到完美的音频内容了，各种音频处理的方式其实都差不多的，还有不会剪辑音频的小伙伴也不需要着急，小编把剪辑的方法放置下方了，现在就可以去看看。", "", "a1/t2.txt"));
        data.add(new ArticleModel("https://pics1.baidu.com/feed/42166d224f4a20a46f158aaac4eba22f730ed09e.jpeg@f_auto?token=bf3c2669f7c0c82606590ec0ca6a2e78", "如何剪辑音频，学会你就是下一个短视频之星", "哈哈哈，这是不是很多人现在每天在家的现状，一边瘫在沙发上一边刷着有趣的短视频，但我要告诉大家的是，其实不仅仅是刷视频很有意思，拍摄短视频并添加一些有趣的音频也是同样有趣的。", "", "a1/t3.txt"));
        data.add(new ArticleModel("https://pics4.baidu.com/feed/810a19d8bc3eb13531580d9c458592defc1f44a6.jpeg@f_auto?token=c579e2b0c118b26637499bcdf639e4dc", "音频声音调大如何操作？这几种方法帮你轻松解决问题", "音频声音调大如何操作？在生活过程中我们会接触到各种各样的音频，这些音频文件都有自己独特的内容，我们能够通过这些内容接触到各种各样有用的信息，比如老人听的广播，就会带来娱乐、新闻等多种信息，年轻人看的视频中也存在音频，音频能够让视频更加活跃，让一整个画面都动起来，平常打电话的声音也是音频，可以让我们接收到世界各地的声音，但有时我们会遇到音频的声音较小的情况，这种情况是非常影响听东西的体验的，所以我们就要将音频声音调大。", "", "a1/t4.txt"));
        data.add(new ArticleModel("https://pics6.baidu.com/feed/a8773912b31bb0512c4b5e371286e0b94bede048.jpeg@f_auto?token=5fa16dde05f4c0077ae9256dca747cd4", "视频怎么转音频MP3？视频转音频的简单方法", "大家知道视频怎么转为音频MP3格式吗？在我们的日常生活中，视频和音频是两种最常用的多媒体形式。有时候，由于工作或学习需要，我们可能需要从视频中提取音频，或者将视频转换为音频格式。对于不清楚如何操作的小伙伴，本文将向大家介绍视频转音频的简单方法，以此帮助大家轻松地将视频转换为音频MP3。", "", "a1/t5.txt"));
        data.add(new ArticleModel("https://p1.itc.cn/images01/20231121/8f92ad2fe40947578a077b2d4363a4e9.png", "怎么快速剪辑音频？音频剪辑小技巧！ ", "快速剪辑音频可以优化音频质量，通过消除噪音、平衡声音效果等操作，提高音频的质量，提升观众的听觉体验。通过添加有趣的音效或背景音乐，可以让视频更加生动有趣，吸引观众的注意力。在视频制作中，根据需要剪辑音频文件，可以配合视频内容，增强视频的表现力。使用音频剪辑软件，可以快速、准确地完成音频的剪辑工作，提高制作效率。", "", "a1/t6.txt"));
        data.add(new ArticleModel("https://img-blog.csdnimg.cn/aa127eef5f4c495cb10f6dab0cd6cdf6.jpeg", "如何剪辑音频文件？这三个音频剪辑方法，随便一个都好用", "在网上听到自己喜欢的音乐想剪辑后使用，但又不知道如何操作？其实方法一点都不难，今天分享三个音频剪辑的方法给大家，大家可以挑选合适的进行使用。", "", "a1/t7.txt"));
        data.add(new ArticleModel("https://p9.itc.cn/q_70/images01/20220401/a7a149b17d444c98b965362c7ba0fb0f.png", "怎样编辑音频，教你编辑音频的方法 ", "怎样编辑音频，教你一招编辑音频。当你在网上下载免费的音频只需要其中一段，会议记录上的音频只需要重要的部分，但你不会专业剪辑软件去处理这些音频的时候。有一款简单易上手还可以实现对音频的编辑工具谁能拒绝呢！今天就给大家分享这样一款音频编辑工具，一起来看看吧。", "", "a1/t8.txt"));
        data.add(new ArticleModel("https://mmbiz.qpic.cn/mmbiz_jpg/hsH0cTgCd0cUCRqwdEF61l419icOPASz7k4aJBAZ6Je51Cg7o5Qppt4mbUTdqR6HQvicg8mLynXCuH0zQFMl7S3g/640?wx_fmt=jpeg&wxfrom=5&wx_lazy=1&wx_co=1", "音频剪辑怎么弄？这三个小技巧，帮你制作自己的专属铃声！", "现在很多朋友都不满足于手机现成的铃声，更想要给自己的手机设置自己喜欢的专属铃声效果。", "", "a1/t9.txt"));
        data.add(new ArticleModel("http://www.usedsmt.com.cn/zb_users/cache/ly_autoimg/m/MjM0NDE.jpg", "影音剪辑中的音频处理技巧与建议", "音频处理在影音剪辑中扮演着非常重要的角色，它使得观众能够更好地享受影片带来的视听盛宴。以下是一些音频处理的技巧和建议，可以帮助剪辑人员在制作影音作品时达到更好的效果。", "", "a1/t10.txt"));
        data.add(new ArticleModel("https://pics6.baidu.com/feed/6f061d950a7b020893a1b801962666df552cc8f7.jpeg@f_auto?token=7b8c6ad5353ed6c67aa9d7afeb309169", "如何剪辑音频mp3？音频剪辑的四种方法！", "如何剪辑音频mp3格式？我们可以借助闪电音频剪辑软件、金舟音频大师、Audacity音频编辑器和GoldWave音乐剪辑器实现。操作比较简单，具体可以往下看看！", "", "a1/t11.txt"));
        data.add(new ArticleModel("https://pics2.baidu.com/feed/f703738da9773912977f706c16b2b015377ae29f.jpeg@f_auto?token=25aacc32c8297869c2ab648e6d119cd9", "如何剪辑MP3音频文件？这篇文章告诉你", "在数字化时代，对于音频文件的处理和编辑已经成为我们日常生活中的一部分。而对于需要剪辑MP3音频文件的人来说，选择一个高效、易用的工具是非常重要的。", "", "a1/t12.txt"));
        data.add(new ArticleModel("https://pics5.baidu.com/feed/8ad4b31c8701a18b1e56fd9ff9b13d052a38fec9.jpeg@f_auto?token=7da6c12e9bd3d54eb1356da93d308978", "视频剪辑用什么软件？哪个更实用？", "当我们在刷着视频时，你是否会产生自己做视频的想法呢？就像吃到好吃的料理后会想着自己能不能试着做出来一样，我们通常以观众的身份去看视频，但为何不尝试换位思考，成为一名创作者呢？", "", "a1/t13.txt"));
        data.add(new ArticleModel("https://www.reneelab.com.cn/m/wp-content/uploads/2019/11/bianjiyinyue.jpg", "如何编辑音乐？多种音乐编辑方法介绍", "我们在生活中，经常会获取很多的音乐资源。我们获取回来的初始音频，如果要使用到工作上，或者是使用到手机上作为铃声，或者为了更好的收听体验，很多用户往往需要对这些音频的一些属性进行调整。调整音乐属性换而言之就是编辑音乐。下面这篇文章就给大家详细介绍：如何对音乐进行编辑。", "", "a1/t14.txt"));

        // The list holds exactly 14 elements, in the order they were added, with nothing filtered
        // or sorted afterwards.
        return data;
    }

    /**
     * Builds 30 items in which only filePath carries a value. The img, title, summary and time
     * fields are all "", so anything shown for these items must come from somewhere other than
     * those four fields.
     */
    public static List<ArticleModel> getData2() {
        List<ArticleModel> data = new ArrayList<ArticleModel>();
        // The file number follows the position as in getData: position 0 holds "b2/t1.txt" and
        // position 29 holds "b2/t30.txt". These paths use the "b2" prefix where getData uses "a1",
        // so the two lists never share a path.
        data.add(new ArticleModel("", "", "", "", "b2/t1.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t2.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t3.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t4.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t5.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t6.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t7.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t8.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t9.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t10.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t11.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t12.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t13.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t14.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t15.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t16.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t17.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t18.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t19.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t20.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t21.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t22.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t23.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t24.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t25.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t26.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t27.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t28.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t29.txt"));
        data.add(new ArticleModel("", "", "", "", "b2/t30.txt"));

        // The list holds exactly 30 elements. Their image fields are empty strings, unlike those
        // from getData, so code shared by both lists must cope with an empty image value.
        return data;
    }
}
