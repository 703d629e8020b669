// 内置量表定义：与 defs-json/cog.json 相同
scaleRuntime.registerDef({
  "id": "cog",
  "title": "认知功能筛查",
  "englishName": "Cognitive Screening",
  "department": "神经内科",
  "version": 1,
  "scoringVersion": "1",
  "usage": "由护士引导患者完成画钟、连线与符号替换三项任务，画钟由护士按要点评分。",
  "questions": [
    {
      "id": "clockDraw",
      "type": "draw",
      "title": "画钟测试",
      "required": true,
      "draw": {
        "steps": [
          {
            "text": "画一个圆形的钟面"
          },
          {
            "text": "在钟面上填上 1–12 的数字"
          },
          {
            "text": "画出指针，指向 11 点 10 分"
          }
        ]
      },
      "scoringPoints": [
        "钟面轮廓完整",
        "数字齐全且位置正确",
        "指针指向 11 点 10 分"
      ]
    },
    {
      "id": "clockScore",
      "type": "single",
      "title": "认知功能（画钟测试）评分",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "0 分：未能画出钟面",
          "score": 0
        },
        {
          "value": 1,
          "label": "1 分：仅钟面轮廓完整",
          "score": 1
        },
        {
          "value": 2,
          "label": "2 分：钟面与数字正确",
          "score": 2
        },
        {
          "value": 3,
          "label": "3 分：钟面、数字、指针均正确",
          "score": 3
        }
      ]
    },
    {
      "id": "trail",
      "type": "graph",
      "title": "连线测验",
      "required": true,
      "graphic": {
        "part": "A",
        "duration": 150,
        "aspect": 0.7762,
        "nodes": [
          {
            "n": 1,
            "shape": "box",
            "x": 0.2,
            "y": 0.2,
            "size": 0.1
          },
          {
            "n": 2,
            "shape": "circle",
            "x": 0.7,
            "y": 0.15,
            "size": 0.1
          },
          {
            "n": 3,
            "shape": "box",
            "x": 0.5,
            "y": 0.4,
            "size": 0.1
          },
          {
            "n": 4,
            "shape": "circle",
            "x": 0.15,
            "y": 0.55,
            "size": 0.1
          },
          {
            "n": 5,
            "shape": "box",
            "x": 0.8,
            "y": 0.5,
            "size": 0.1
          },
          {
            "n": 6,
            "shape": "circle",
            "x": 0.4,
            "y": 0.7,
            "size": 0.1
          },
          {
            "n": 7,
            "shape": "box",
            "x": 0.75,
            "y": 0.85,
            "size": 0.1
          },
          {
            "n": 8,
            "shape": "circle",
            "x": 0.2,
            "y": 0.88,
            "size": 0.1
          }
        ]
      },
      "adminPoints": [
        "请患者从 1 开始按数字顺序连线，方框与圆圈交替",
        "连错时提醒患者回到上一个正确的点"
      ]
    },
    {
      "id": "symbol",
      "type": "timed",
      "title": "符号数字替换",
      "required": true,
      "timed": {
        "duration": 90,
        "rows": 2,
        "cols": 6,
        "keyTable": [
          {
            "digit": 1,
            "symbol": "sdmt-cup"
          },
          {
            "digit": 2,
            "symbol": "sdmt-cross"
          },
          {
            "digit": 3,
            "symbol": "sdmt-infinity"
          },
          {
            "digit": 4,
            "symbol": "sdmt-fork"
          },
          {
            "digit": 5,
            "symbol": "sdmt-bars2"
          },
          {
            "digit": 6,
            "symbol": "sdmt-caret"
          }
        ],
        "sequence": [
          "sdmt-cross",
          "sdmt-fork",
          "sdmt-cup",
          "sdmt-caret",
          "sdmt-infinity",
          "sdmt-bars2",
          "sdmt-cup",
          "sdmt-bars2",
          "sdmt-cross",
          "sdmt-infinity",
          "sdmt-caret",
          "sdmt-fork"
        ]
      },
      "adminPoints": [
        "按上方对照表，把每个符号对应的数字依次填入",
        "限时 90 秒，时间到自动结束"
      ]
    }
  ],
  "scoring": {
    "dimensions": [
      {
        "id": "total",
        "name": "总分",
        "total": true,
        "ranges": [
          {
            "min": 0,
            "max": 1,
            "label": "可能存在认知障碍",
            "color": "#FF3B30",
            "conclusion": "画钟测试明显异常，建议神经内科进一步认知评估。"
          },
          {
            "min": 2,
            "max": 2,
            "label": "临界",
            "color": "#FF9500",
            "conclusion": "画钟测试部分异常，建议结合其他量表复评。"
          },
          {
            "min": 3,
            "max": 3,
            "label": "正常",
            "color": "#34C759",
            "conclusion": "画钟测试正常。"
          }
        ]
      }
    ],
    "advices": [
      {
        "title": "说明",
        "desc": "总分取自护士对画钟测试的评分；连线与符号替换的用时和正确数记入答题明细。"
      }
    ]
  }
});
