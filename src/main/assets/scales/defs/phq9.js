// 内置量表定义：与 defs-json/phq9.json 相同
scaleRuntime.registerDef({
  "id": "phq9",
  "title": "PHQ-9 抑郁症筛查量表",
  "englishName": "Patient Health Questionnaire-9",
  "department": "精神心理科",
  "version": 1,
  "scoringVersion": "1",
  "usage": "在过去两周里，您有多少时间受到以下问题的困扰？请按实际情况选择。",
  "questions": [
    {
      "id": "q1",
      "type": "single",
      "title": "做事时提不起劲或没有兴趣",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q2",
      "type": "single",
      "title": "感到心情低落、沮丧或绝望",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q3",
      "type": "single",
      "title": "入睡困难、睡不安稳或睡眠过多",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q4",
      "type": "single",
      "title": "感觉疲倦或没有活力",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q5",
      "type": "single",
      "title": "食欲不振或吃太多",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q6",
      "type": "single",
      "title": "觉得自己很糟，或觉得自己很失败，或让自己或家人失望",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q7",
      "type": "single",
      "title": "对事物专注有困难，例如阅读报纸或看电视时",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q8",
      "type": "single",
      "title": "动作或说话速度缓慢到别人已经察觉？或正好相反，烦躁或坐立不安、动来动去的情况更胜于平常",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
      ]
    },
    {
      "id": "q9",
      "type": "single",
      "title": "有不如死掉或用某种方式伤害自己的念头",
      "required": true,
      "options": [
        {
          "value": 0,
          "label": "完全不会",
          "score": 0
        },
        {
          "value": 1,
          "label": "好几天",
          "score": 1
        },
        {
          "value": 2,
          "label": "一半以上的天数",
          "score": 2
        },
        {
          "value": 3,
          "label": "几乎每天",
          "score": 3
        }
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
            "max": 4,
            "label": "无抑郁",
            "color": "#34C759",
            "conclusion": "无明显抑郁症状，保持良好作息。"
          },
          {
            "min": 5,
            "max": 9,
            "label": "轻度抑郁",
            "color": "#A3C93A",
            "conclusion": "可能存在轻度抑郁，建议观察并随访复评。"
          },
          {
            "min": 10,
            "max": 14,
            "label": "中度抑郁",
            "color": "#FF9500",
            "conclusion": "可能存在中度抑郁，建议专科进一步评估。"
          },
          {
            "min": 15,
            "max": 19,
            "label": "中重度抑郁",
            "color": "#FF6B3D",
            "conclusion": "可能存在中重度抑郁，建议尽快就诊并考虑治疗。"
          },
          {
            "min": 20,
            "max": 27,
            "label": "重度抑郁",
            "color": "#FF3B30",
            "conclusion": "可能存在重度抑郁，建议立即转诊精神心理专科。"
          }
        ]
      }
    ],
    "advices": [
      {
        "title": "说明",
        "desc": "PHQ-9 为筛查工具，结果需结合临床访谈判断，不能替代诊断。"
      },
      {
        "title": "自杀风险",
        "desc": "第 9 题得分 ≥1 时，应进一步评估自杀风险。"
      }
    ]
  }
});
